package app.ui2;

/** Program modes 1 to 4 and their positions in the mode spinner. */
public final class EnumCompat {
    private EnumCompat() {
    }

    public static final class Ordinals {
        private Ordinals() {
        }

        /** The codes 1 to count in spinner order, so position i holds code i + 1. */
        public static int[] values(int count) {
            int[] codes = new int[count];
            for (int i = 0; i < count; i++) codes[i] = i + 1;
            return codes;
        }

        /** Spinner position of a code: 1 gives 0. */
        public static int ordinal(int code) {
            return code - 1;
        }
    }
}
