package com.melsavio.feedbacklib;

public final class R {

    public static final class array {
        public static final int spinner_item = 2130903050;
        public static final int spinner_item_czapp = 2130903051;
    }

    public static final class attr {
        public static final int arrowTint = 2130968619;
        public static final int backgroundSelector = 2130968627;
        public static final int hideArrow = 2130968735;
        public static final int textTint = 2130968883;
    }

    public static final class color {
        public static final int blue = 2131099682;

        public static final int animation_bg_hover = 2131099675;
        public static final int animation_bg_selector = 2131099676;
        public static final int item_num_bg;
        public static final int red = 2131099753;

        public static final int spinner_bg = 2131099760;
        public static final int text_black;
        public static final int text_blue = 2131099770;
        public static final int text_spianner;
        public static final int top_text = 2131099779;
        public static final int transparent = 2131099780;
        public static final int view_line = 2131099781;
        public static final int white = 2131099782;

        static {
            item_num_bg = 2131099724;
            text_black = 2131099769;
            text_spianner = 2131099773;
        }
    }

    public static final class dimen {
        public static final int dp10 = 2131165317;
        public static final int dp111 = 2131165318;
        public static final int dp12 = 2131165319;
        public static final int dp120 = 2131165320;
        public static final int dp140 = 2131165321;
        public static final int dp15 = 2131165322;
        public static final int dp17 = 2131165323;
        public static final int dp200 = 2131165324;
        public static final int dp22 = 2131165325;

        public static final int dp24 = 2131165326;
        public static final int dp30 = 2131165327;
        public static final int dp33 = 2131165328;
        public static final int dp37 = 2131165329;
        public static final int dp40 = 2131165330;
        public static final int dp5 = 2131165331;
        public static final int dp50 = 2131165332;
        public static final int dp60 = 2131165333;
        public static final int dp82 = 2131165334;
        public static final int dp87 = 2131165335;
        public static final int dp90 = 2131165336;
    }

    public static final class drawable {
        public static final int animtion_bg_shape = 2131230810;
        public static final int arrow = 2131230818;
        public static final int color_cursor = 2131230839;
        public static final int cz_banner = 2131230862;
        public static final int ic_arrow_drop_down_black_24dp = 2131230874;
        public static final int icon_fault = 2131230875;
        public static final int icon_ok = 2131230876;

        public static final int main_commom_problem_button = 2131230879;
        public static final int main_item_num_bg = 2131230880;
        public static final int spinner_bg_selector = 2131230898;
        public static final int spinner_drawable = 2131230899;
        public static final int spinner_item_bg_selector = 2131230900;
        public static final int submit_button = 2131230901;
    }

    public static final class id {
        public static final int animation_ico = 2131296300;
        public static final int bt_common_problem = 2131296336;
        public static final int bt_submit = 2131296337;
        public static final int et_contact_information = 2131296405;
        public static final int et_textcount = 2131296406;
        public static final int include = 2131296436;
        public static final int iv_logo_last = 2131296443;
        public static final int iv_logo_last_error = 2131296444;
        public static final int ll_annotation = 2131296469;
        public static final int ll_main_submit = 2131296470;
        public static final int qts_type_spinner = 2131296514;
        public static final int resubmit = 2131296519;
        public static final int rl_main_submit_over = 2131296523;
        public static final int rl_main_submit_over_error = 2131296524;
        public static final int tv_appname = 2131296623;
        public static final int tv_contact_information_error = 2131296624;
        public static final int tv_description_error = 2131296625;
        public static final int tv_explanation = 2131296626;
        public static final int tv_spannable_error_string = 2131296628;
        public static final int tv_spannable_string = 2131296629;
        public static final int tv_tinted_spinner = 2131296630;
        public static final int tv_type_error = 2131296631;
    }

    public static final class layout {

        public static final int feedback_activity_main = 2131427380;
        public static final int main_topheadler = 2131427385;
        public static final int spinner_list_item = 2131427409;
        public static final int window_frame = 2131427421;
    }

    public static final class string {
        public static final int _1 = 2131623936;
        public static final int _2 = 2131623937;

        public static final int _3 = 2131623938;
        public static final int common_problem = 2131624022;
        public static final int contact_information = 2131624025;
        public static final int contact_information_edit = 2131624026;

        public static final int contact_information_error = 2131624027;
        public static final int error_access_fail = 2131624046;
        public static final int error_need_browser = 2131624047;
        public static final int feedback_name = 2131624053;
        public static final int problem_description = 2131624102;
        public static final int problem_description_edit = 2131624103;
        public static final int problem_description_error = 2131624104;
        public static final int question_type = 2131624105;
        public static final int question_type_error = 2131624106;
        public static final int resubmit = 2131624118;
        public static final int submit = 2131624157;
        public static final int submit_network_connected = 2131624158;
        public static final int submit_over = 2131624159;
        public static final int submit_over_err = 2131624160;
        public static final int submit_toast = 2131624161;
        public static final int top_explanation = 2131624167;
        public static final int top_explanation_double = 2131624168;
    }

    public static final class style {

        public static final int ItemNum = 2131689644;
        public static final int ItemTitleStyle = 2131689645;
        public static final int SubmitErrorStyle = 2131689674;
        public static final int linearLayoutItemStyle = 2131689878;
    }

    public static final class styleable {
        public static final int QuestionTypeSpinner_arrowTint;
        public static final int QuestionTypeSpinner_backgroundSelector;
        public static final int QuestionTypeSpinner_hideArrow;
        public static final int QuestionTypeSpinner_textTint;
        public static final int[] QuestionTypeSpinner;

        static {
            QuestionTypeSpinner_arrowTint = 0;
            QuestionTypeSpinner_backgroundSelector = 1;
            QuestionTypeSpinner_hideArrow = 2;
            QuestionTypeSpinner_textTint = 3;
            QuestionTypeSpinner = new int[]{2130968619, 2130968627, 2130968735, 2130968883};
        }
    }
}
