package com.zensanex.android;

public final class R {

    private R() {}

    public static final class id {

        private id() {}

        public static int player_view = 2131362182;
    }

    public static final class layout {

        private layout() {}

        public static int player_view_texture = 2131558513;
    }

    public static final class string {

        private string() {}

        public static int app_name = 2131755038;
    }

    public static final class style {

        private style() {}

        public static int Theme_ZensaNex = 2131821208;
    }
}
