package app.ui2;

/** Codes count from 1; their position in a list counts from 0. */
public final class ActionCodes {
    public static final class Modes {
        /** The codes 1 to count in order. */
        public static int[] codes(int count) {
            int[] codes = new int[count];
            for (int index = 0; index < count; index++) {
                codes[index] = index + 1;
            }
            return codes;
        }

        public static int indexOf(int code) {
            return code - 1;
        }
    }
}
