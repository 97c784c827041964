// Stand-in for the HMS Core SDK (not served): its map resources, which it alone ships.
package com.huawei.hms.maps.provider.huawei.adv;

public final class R {
    public static final class dimen {
        public static int legal_margin_start, legal_margin_top, legal_margin_end, legal_margin_bottom;
    }

    public static final class layout {
        public static int layout_water_mark, layout_copyright_dialog;
    }

    public static final class id {
        public static int legal_layout, tvMapStatement, tvMapPetal, copyright_dialog_legal, copyright_dialog_petal_maps, copyright_dialog_cancel;
    }

    public static final class id_2 {
        public static int amu_text;
    }

    public static final class style {
        public static int amu_Bubble_TextAppearance_Light, amu_Bubble_TextAppearance_Dark;
    }
}
