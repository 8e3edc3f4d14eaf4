package com.calvaria.android.mediahouselib;

/**
 * Kind of a content row. The default message is the text stored in the content table's
 * content_type column, so the messages must not change once rows exist.
 */
public enum ContentType {
    DEFAULT("Default"),     // placeholder row, no action on tap
    CONTAINER("Container"),
    ITEM("Item");
    
    private String _defaultMessage;
    
    ContentType(String defaultMessage) {
        
        _defaultMessage = defaultMessage;
    }
    
    public String getDefaultMessage() {
        
        return _defaultMessage;
    }
    
    /**
     * Reverse of getDefaultMessage, ignoring case. Unknown or null text gives DEFAULT.
     */
    public static ContentType fromDefaultMessage(String message) {
        
        if (message != null) {
            for (ContentType type : values()) {
                if (type._defaultMessage.equalsIgnoreCase(message.trim())) {
                    return type;
                }
            }
        }
        return DEFAULT;
    }
}
