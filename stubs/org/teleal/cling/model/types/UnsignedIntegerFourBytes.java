/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.model.types;

/**
 * An unsigned 32 bit value (ui4).
 */
public class UnsignedIntegerFourBytes {

    public static final long MAX = 4294967295L;

    private final long value;

    public UnsignedIntegerFourBytes(long value) throws NumberFormatException {
        if (value < 0 || value > MAX) throw new NumberFormatException("Value out of range for ui4: " + value);
        this.value = value;
    }

    public UnsignedIntegerFourBytes(String s) throws NumberFormatException {
        this(Long.parseLong(s.trim()));
    }

    public Long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UnsignedIntegerFourBytes && ((UnsignedIntegerFourBytes) o).value == value;
    }

    @Override
    public int hashCode() {
        return (int) (value ^ (value >>> 32));
    }
}
