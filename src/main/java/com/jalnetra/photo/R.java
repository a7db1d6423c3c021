package com.jalnetra.photo;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099719;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230915;
        public static int organize_widget_background = 2131230929;
        public static int organize_widget_card_background = 2131230930;

        private drawable() {
        }
    }

    public static final class id {
        public static int widget_focus_container = 2131362052;
        public static int widget_list_container = 2131362053;
        public static int widget_list_item_1 = 2131362054;
        public static int widget_list_item_2 = 2131362055;
        public static int widget_list_item_3 = 2131362056;
        public static int widget_list_item_4 = 2131362057;
        public static int widget_list_item_5 = 2131362058;
        public static int widget_list_item_6 = 2131362059;
        public static int widget_list_label_1 = 2131362060;
        public static int widget_list_label_2 = 2131362061;
        public static int widget_list_label_3 = 2131362062;
        public static int widget_list_label_4 = 2131362063;
        public static int widget_list_label_5 = 2131362064;
        public static int widget_list_label_6 = 2131362065;
        public static int widget_list_value_1 = 2131362066;
        public static int widget_list_value_2 = 2131362067;
        public static int widget_list_value_3 = 2131362068;
        public static int widget_list_value_4 = 2131362069;
        public static int widget_list_value_5 = 2131362070;
        public static int widget_list_value_6 = 2131362071;
        public static int widget_open = 2131362072;
        public static int widget_primary_card = 2131362073;
        public static int widget_primary_label = 2131362074;
        public static int widget_primary_value = 2131362075;
        public static int widget_root = 2131362076;
        public static int widget_secondary_card_1 = 2131362077;
        public static int widget_secondary_card_2 = 2131362078;
        public static int widget_secondary_card_3 = 2131362079;
        public static int widget_secondary_card_4 = 2131362080;
        public static int widget_secondary_card_5 = 2131362081;
        public static int widget_secondary_label_1 = 2131362082;
        public static int widget_secondary_label_2 = 2131362083;
        public static int widget_secondary_label_3 = 2131362084;
        public static int widget_secondary_label_4 = 2131362085;
        public static int widget_secondary_label_5 = 2131362086;
        public static int widget_secondary_row_1 = 2131362087;
        public static int widget_secondary_row_2 = 2131362088;
        public static int widget_secondary_row_3 = 2131362089;
        public static int widget_secondary_value_1 = 2131362090;
        public static int widget_secondary_value_2 = 2131362091;
        public static int widget_secondary_value_3 = 2131362092;
        public static int widget_secondary_value_4 = 2131362093;
        public static int widget_secondary_value_5 = 2131362094;

        private id() {
        }
    }

    public static final class layout {
        public static int organize_widget = 2131558447;
        public static int organize_widget_loading = 2131558448;
        public static int organize_widget_preview = 2131558449;
        public static int view_video_player_texture = 2131558454;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755039;
        public static int app_slogan = 2131755040;
        public static int app_subtitle = 2131755041;
        public static int organize_widget_description = 2131755185;
        public static int organize_widget_name = 2131755186;

        private string() {
        }
    }

    public static final class style {
        public static int OrganizeWidgetListLabel = 2131820742;
        public static int OrganizeWidgetListValue = 2131820743;
        public static int Theme_Photo = 2131820849;
        public static int Theme_Photo_Video = 2131820850;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131951616;
        public static int network_security_config = 2131951617;
        public static int organize_widget_info = 2131951618;

        private xml() {
        }
    }
}
