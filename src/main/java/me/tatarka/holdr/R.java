package me.tatarka.holdr;

public final class R {

    public static final class attr {
        public static final int holdr_field_name = 2130772171;
        public static final int holdr_class = 2130772173;
        public static final int holdr_superclass = 2130772172;
        public static final int holdr_ignore = 2130772169;
        public static final int holdr_onTouch = 2130772174;
        public static final int holdr_onItemClick = 2130772180;
        public static final int holdr_onClick = 2130772175;
        public static final int holdr_onItemLongClick = 2130772181;
        public static final int holdr_include = 2130772170;
        public static final int holdr_onFocusChange = 2130772177;
        public static final int holdr_onLongClick = 2130772176;
        public static final int holdr_onEditorAction = 2130772179;
        public static final int holdr_onCheckedChanged = 2130772178;
    }

    public static final class id {
        public static final int all = 2131492911;
        public static final int none = 2131492884;
        public static final int view = 2131492916;
    }

    public static final class styleable {
        public static final int Holdr_holdr_superclass = 3;
        public static final int Holdr_holdr_onEditorAction = 10;
        public static final int Holdr_holdr_include = 1;
        public static final int Holdr_holdr_onCheckedChanged = 9;
        public static final int Holdr_holdr_ignore = 0;
        public static final int Holdr_holdr_onItemClick = 11;
        public static final int[] Holdr = new int[] {
            2130772169,
            2130772170,
            2130772171,
            2130772172,
            2130772173,
            2130772174,
            2130772175,
            2130772176,
            2130772177,
            2130772178,
            2130772179,
            2130772180,
            2130772181
        };
        public static final int Holdr_holdr_onLongClick = 7;
        public static final int Holdr_holdr_onClick = 6;
        public static final int Holdr_holdr_field_name = 2;
        public static final int Holdr_holdr_onFocusChange = 8;
        public static final int Holdr_holdr_onItemLongClick = 12;
        public static final int Holdr_holdr_class = 4;
        public static final int Holdr_holdr_onTouch = 5;
    }
}
