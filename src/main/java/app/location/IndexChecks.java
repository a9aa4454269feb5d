/*
 * Bounds checks for the immutable lists. Each method either returns normally, with the element and
 * position checks echoing the index, or throws IndexOutOfBoundsException with a message built by
 * MessageFormatter.
 */
package app.location;

/**
 * Index checks of the immutable lists. Each failure names the index and the size.
 */
final class IndexChecks {
    private IndexChecks() {
    }

    /** An element index must be in [0, size). */
    static int checkElementIndex(int index, int size, String desc) {
        // Index 3 with size 3 fails as "must be less than size (3)"; index -1 fails as negative.
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(index < 0
                    ? MessageFormatter.format("%s (%s) must not be negative", desc, index)
                    : MessageFormatter.format("%s (%s) must be less than size (%s)", desc, index, size));
        }
        return index;
    }

    /** A position index may also equal size: it then sits after the last element. */
    static int checkPositionIndex(int index, int size, String desc) {
        // Index 3 with size 3 passes here: it is the slot after the last element.
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException(positionMessage(index, size, desc));
        }
        return index;
    }

    /** [start, end) must be a range of positions within [0, size]. */
    static void checkPositionIndexes(int start, int end, int size) {
        if (start < 0 || end < start || end > size) {
            // The message names the first bad bound: start outside [0, size], then end, else end
            // before start. Start 2, end 1, size 5 gives "end index (1) must not be less than
            // start index (2)".
            throw new IndexOutOfBoundsException(start < 0 || start > size
                    ? positionMessage(start, size, "start index")
                    : end < 0 || end > size
                    ? positionMessage(end, size, "end index")
                    : MessageFormatter.format("end index (%s) must not be less than start index (%s)", end, start));
        }
    }

    private static String positionMessage(int index, int size, String desc) {
        return index < 0
                ? MessageFormatter.format("%s (%s) must not be negative", desc, index)
                : MessageFormatter.format("%s (%s) must not be greater than size (%s)", desc, index, size);
    }
}
