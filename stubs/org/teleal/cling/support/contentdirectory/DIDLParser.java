/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.support.contentdirectory;

import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.PersonWithRole;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

/**
 * Writes DIDL-Lite XML, e.g. the CurrentURIMetaData of SetAVTransportURI. (The stand-in
 * ContentDirectory hands DIDLContent objects to Browse and Search directly, so no parsing is needed.)
 */
public class DIDLParser {

    public String generate(DIDLContent content) throws Exception {
        return generate(content, false);
    }

    /**
     * @param nestedItems also writes the children a Container holds (getContainers/getItems) inside it.
     */
    public String generate(DIDLContent content, boolean nestedItems) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("<DIDL-Lite xmlns=\"").append(DIDLContent.NAMESPACE_URI).append("\"")
                .append(" xmlns:dc=\"").append(DIDLObject.Property.DC.NAMESPACE.URI).append("\"")
                .append(" xmlns:upnp=\"").append(DIDLObject.Property.UPNP.NAMESPACE.URI).append("\">");
        for (Container c : content.getContainers()) {
            writeContainer(sb, c, nestedItems);
        }
        for (Item i : content.getItems()) {
            writeItem(sb, i);
        }
        sb.append("</DIDL-Lite>");
        return sb.toString();
    }

    private void writeContainer(StringBuilder sb, Container c, boolean nested) {
        sb.append("<container");
        attr(sb, "id", c.getId());
        attr(sb, "parentID", c.getParentID());
        attr(sb, "restricted", c.isRestricted() ? "1" : "0");
        if (c.getChildCount() != null) attr(sb, "childCount", c.getChildCount());
        attr(sb, "searchable", c.isSearchable() ? "1" : "0");
        sb.append(">");
        writeBody(sb, c);
        if (nested) {
            for (Container child : c.getContainers()) writeContainer(sb, child, true);
            for (Item child : c.getItems()) writeItem(sb, child);
        }
        sb.append("</container>");
    }

    private void writeItem(StringBuilder sb, Item i) {
        sb.append("<item");
        attr(sb, "id", i.getId());
        attr(sb, "parentID", i.getParentID());
        if (i.getRefID() != null) attr(sb, "refID", i.getRefID());
        attr(sb, "restricted", i.isRestricted() ? "1" : "0");
        sb.append(">");
        writeBody(sb, i);
        sb.append("</item>");
    }

    private void writeBody(StringBuilder sb, DIDLObject o) {
        // A null title is written as an empty dc:title element, and a null class simply leaves out
        // upnp:class. Cling's DIDLParser instead throws for a container or item that lacks its
        // title or class.
        element(sb, "dc:title", o.getTitle(), null);
        if (o.getCreator() != null) element(sb, "dc:creator", o.getCreator(), null);
        if (o.getClazz() != null) element(sb, "upnp:class", o.getClazz().getValue(), null);
        for (DIDLObject.Property p : o.getProperties()) {
            Object value = p.getValue();
            if (value == null) continue;
            String role = value instanceof PersonWithRole ? ((PersonWithRole) value).getRole() : null;
            element(sb, p.getQualifiedName(), value.toString(), role);
        }
        for (Res r : o.getResources()) {
            sb.append("<res");
            if (r.getProtocolInfo() != null) attr(sb, "protocolInfo", r.getProtocolInfo());
            if (r.getSize() != null) attr(sb, "size", r.getSize());
            if (r.getDuration() != null) attr(sb, "duration", r.getDuration());
            if (r.getBitrate() != null) attr(sb, "bitrate", r.getBitrate());
            if (r.getSampleFrequency() != null) attr(sb, "sampleFrequency", r.getSampleFrequency());
            if (r.getBitsPerSample() != null) attr(sb, "bitsPerSample", r.getBitsPerSample());
            if (r.getNrAudioChannels() != null) attr(sb, "nrAudioChannels", r.getNrAudioChannels());
            if (r.getColorDepth() != null) attr(sb, "colorDepth", r.getColorDepth());
            if (r.getResolution() != null) attr(sb, "resolution", r.getResolution());
            sb.append(">").append(escape(r.getValue())).append("</res>");
        }
    }

    private static void element(StringBuilder sb, String name, String text, String role) {
        sb.append("<").append(name);
        if (role != null) attr(sb, "role", role);
        sb.append(">").append(escape(text)).append("</").append(name).append(">");
    }

    private static void attr(StringBuilder sb, String name, Object value) {
        sb.append(" ").append(name).append("=\"").append(escape(String.valueOf(value))).append("\"");
    }

    private static String escape(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}
