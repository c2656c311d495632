package com.obnolix.carpass;

public final class R {

    public static final class color {
        public static int black_grey = 2131034145;
        public static int blue = 2131034146;
        public static int button_color = 2131034153;
        public static int button_color_2 = 2131034154;
        public static int color0_gradient = 2131034163;
        public static int color1_gradient = 2131034164;
        public static int colorAccent = 2131034165;
        public static int colorPrimary = 2131034166;
        public static int colorPrimaryDark = 2131034167;
        public static int dark_grey = 2131034179;
        public static int grey = 2131034226;
        public static int init_gradient = 2131034229;
        public static int material_button = 2131034668;
        public static int menu_color1 = 2131034830;
        public static int menu_color2 = 2131034831;
        public static int navigationBarColor = 2131034887;
        public static int textColorPrimary = 2131034911;
        public static int trans = 2131034914;
        public static int trans_dark_grey = 2131034915;
        public static int trans_white = 2131034916;
        public static int white = 2131034920;
        public static int windowBackground = 2131034921;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
        public static int nav_drawer_width = 2131100430;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int accountbackground = 2131165303;
        public static int accounticon = 2131165304;
        public static int arrow_icon_back = 2131165305;
        public static int arrow_icon_forward = 2131165306;
        public static int backgroundlogin = 2131165309;
        public static int call_close = 2131165318;
        public static int call_in = 2131165319;
        public static int call_ok = 2131165320;
        public static int callendbutton = 2131165321;
        public static int callinbutton = 2131165322;
        public static int camera = 2131165323;
        public static int car = 2131165324;
        public static int caricon = 2131165325;
        public static int carpasslogo = 2131165326;
        public static int carpasslogowhite = 2131165327;
        public static int carpasswhitelogo = 2131165328;
        public static int cell_shape = 2131165329;
        public static int chaticon = 2131165330;
        public static int closeprev = 2131165331;
        public static int drawablesplash = 2131165356;
        public static int drawablesplash_new = 2131165357;
        public static int drawablesplash_newlogo = 2131165358;
        public static int echeck = 2131165359;
        public static int echeck_black = 2131165360;
        public static int echecknew = 2131165361;
        public static int echecknew_trasparente = 2131165362;
        public static int echeckwlogo = 2131165363;
        public static int editicon = 2131165364;
        public static int fidapphorizlogo = 2131165365;
        public static int fidapplogo = 2131165366;
        public static int fidelity_splash = 2131165367;
        public static int ic_info = 2131165379;
        public static int ic_profile = 2131165388;
        public static int infoicon = 2131165391;
        public static int interventi = 2131165392;
        public static int landscape_photo = 2131165393;
        public static int logo_lynx = 2131165394;
        public static int logouticon = 2131165395;
        public static int lynx_2018_logo = 2131165396;
        public static int lynxlogologin = 2131165397;
        public static int mapsicon = 2131165409;
        public static int mybutton = 2131165457;
        public static int mybuttonnoborder = 2131165458;
        public static int newsicon = 2131165460;
        public static int nopreview = 2131165461;
        public static int older_textbox = 2131165475;
        public static int pause_button = 2131165476;
        public static int pause_button_disabled = 2131165477;
        public static int personandincomingcall = 2131165478;
        public static int play_button = 2131165479;
        public static int play_button_disabled = 2131165480;
        public static int presenze = 2131165481;
        public static int qrcode = 2131165482;
        public static int quoteicon = 2131165483;
        public static int reporticon = 2131165484;
        public static int roundcorner = 2131165485;
        public static int sede = 2131165486;
        public static int stop_button = 2131165487;
        public static int stop_button_disabled = 2131165488;
        public static int target_camera = 2131165489;
        public static int telephone = 2131165490;
        public static int user = 2131165494;
        public static int warning = 2131165495;
        public static int workicon = 2131165496;

        private drawable() {
        }
    }

    public static final class id {
        public static int accetta_button = 2131230768;
        public static int action_search = 2131230786;
        public static int arrow_icon_back = 2131230800;
        public static int arrow_icon_forward = 2131230801;
        public static int assignment_choice_layout = 2131230803;
        public static int back_button = 2131230809;
        public static int back_work = 2131230810;
        public static int button_connect = 2131230819;
        public static int buttons_layout = 2131230820;
        public static int call_image = 2131230821;
        public static int call_not_ok = 2131230822;
        public static int call_ok = 2131230823;
        public static int carImage = 2131230826;
        public static int card_view = 2131230827;
        public static int cars_layout = 2131230828;
        public static int change_operaio_button = 2131230836;
        public static int checkBoxRemebmer = 2131230837;
        public static int close_go_to_prev = 2131230846;
        public static int colonna_1 = 2131230848;
        public static int colonna_2 = 2131230849;
        public static int confirm_close_call = 2131230852;
        public static int connection_need = 2131230853;
        public static int container_body = 2131230855;
        public static int container_toolbar = 2131230856;
        public static int continue_button = 2131230860;
        public static int date_search_text = 2131230870;
        public static int dealer_app = 2131230871;
        public static int drawerList = 2131230895;
        public static int drawer_layout = 2131230896;
        public static int echecklogo = 2131230901;
        public static int editnote_icon = 2131230905;
        public static int entrata_button = 2131230913;
        public static int fidapplogo = 2131230919;
        public static int fragment_navigation_drawer = 2131230934;
        public static int galleryphoto_button = 2131230936;
        public static int ic_profile = 2131230950;
        public static int ic_username = 2131230951;
        public static int image = 2131230958;
        public static int imageView = 2131230959;
        public static int info_1 = 2131230962;
        public static int job_commessa = 2131230968;
        public static int job_estimed_time = 2131230969;
        public static int job_info = 2131230970;
        public static int job_name = 2131230971;
        public static int job_status = 2131230972;
        public static int job_time = 2131230973;
        public static int landscape_photo = 2131230977;
        public static int loading = 2131230988;
        public static int loadingPanel = 2131230989;
        public static int loading_text = 2131230990;
        public static int login_button = 2131230991;
        public static int login_form = 2131230992;
        public static int login_text = 2131230993;
        public static int logo = 2131230994;
        public static int logo_layout = 2131230995;
        public static int logolynx = 2131230996;
        public static int main_layout = 2131230998;
        public static int main_scroll = 2131230999;
        public static int main_scrollview = 2131231000;
        public static int mainlayout = 2131231001;
        public static int map = 2131231002;
        public static int maplabel = 2131231003;
        public static int master_scroll = 2131231006;
        public static int messageView = 2131231031;
        public static int message_choice = 2131231032;
        public static int messagebox = 2131231033;
        public static int mybrowser = 2131231067;
        public static int nav_body_container = 2131231068;
        public static int nav_header_container = 2131231069;
        public static int no_choice = 2131231079;
        public static int no_choice_detail = 2131231080;
        public static int no_worker_text = 2131231081;
        public static int note_label = 2131231084;
        public static int note_text = 2131231085;
        public static int operator = 2131231105;
        public static int operatore_listview = 2131231106;
        public static int operatore_select = 2131231107;
        public static int operatore_select_close = 2131231108;
        public static int passlost_text = 2131231117;
        public static int password_lost_button = 2131231118;
        public static int password_text = 2131231119;
        public static int password_text_layout = 2131231120;
        public static int pausa_button = 2131231124;
        public static int pause_button = 2131231125;
        public static int pause_button_disabled = 2131231126;
        public static int play_button = 2131231130;
        public static int play_button_disabled = 2131231131;
        public static int presenze_table = 2131231135;
        public static int preview = 2131231137;
        public static int preview_image = 2131231138;
        public static int preview_image_during_call = 2131231139;
        public static int preview_layout = 2131231140;
        public static int preview_photo = 2131231141;
        public static int preview_photo_big = 2131231142;
        public static int preview_prev = 2131231143;
        public static int preview_text = 2131231144;
        public static int preview_webview = 2131231145;
        public static int progressBar = 2131231146;
        public static int qrcode = 2131231149;
        public static int qrcode1 = 2131231150;
        public static int qrcode2 = 2131231151;
        public static int qrcode3 = 2131231152;
        public static int qrcode4 = 2131231153;
        public static int scroller = 2131231175;
        public static int search_car = 2131231179;
        public static int search_layout = 2131231183;
        public static int search_work = 2131231188;
        public static int search_work_0 = 2131231189;
        public static int second_scroll = 2131231190;
        public static int sede_listview = 2131231191;
        public static int sede_select = 2131231192;
        public static int sede_select_close = 2131231193;
        public static int select_operaio_scroll = 2131231195;
        public static int sendphoto_button = 2131231198;
        public static int show_times = 2131231203;
        public static int splashscreen_img = 2131231213;
        public static int stop_button = 2131231231;
        public static int stop_button_disabled = 2131231232;
        public static int takephoto_button = 2131231250;
        public static int takephoto_text = 2131231251;
        public static int termina_button = 2131231252;
        public static int text1 = 2131231254;
        public static int text11 = 2131231255;
        public static int text2 = 2131231256;
        public static int text3 = 2131231257;
        public static int text4 = 2131231258;
        public static int text5 = 2131231259;
        public static int textView = 2131231265;
        public static int textView2 = 2131231266;
        public static int textView3 = 2131231267;
        public static int textoperaio = 2131231277;
        public static int third_scroll = 2131231278;
        public static int title = 2131231280;
        public static int toolbar = 2131231284;
        public static int toolbar_back = 2131231285;
        public static int totale_text = 2131231288;
        public static int totale_textview = 2131231289;
        public static int uscita_button = 2131231306;
        public static int username_text = 2131231308;
        public static int username_text_layout = 2131231309;
        public static int utente_app = 2131231310;
        public static int versione_app = 2131231311;
        public static int video_view = 2131231312;
        public static int videochiamata_in_arrivo = 2131231313;
        public static int work_scroll = 2131231325;
        public static int worker_code_intermediate = 2131231326;
        public static int works_layout = 2131231327;
        public static int yes_choice = 2131231330;
        public static int yes_choice_detail = 2131231331;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_timbratureveicoli = 2131427356;
        public static int activity_video_player = 2131427357;
        public static int browser_activity = 2131427358;
        public static int call_activity = 2131427359;
        public static int cars_row = 2131427360;
        public static int customer_rate_activity = 2131427362;
        public static int documentiprecamera_activity = 2131427378;
        public static int fragment_browser = 2131427379;
        public static int fragment_error = 2131427380;
        public static int fragment_gestionedocumenti = 2131427381;
        public static int fragment_gestioneusato = 2131427382;
        public static int fragment_info = 2131427383;
        public static int fragment_navigation_drawer = 2131427384;
        public static int fragment_planningteam = 2131427385;
        public static int fragment_position = 2131427386;
        public static int fragment_presenze = 2131427387;
        public static int fragment_timbrature = 2131427388;
        public static int generic_row = 2131427389;
        public static int login_activity = 2131427392;
        public static int main_activity = 2131427398;
        public static int nav_drawer_row = 2131427445;
        public static int passwordlost_activity = 2131427461;
        public static int pre_call_activity = 2131427462;
        public static int pre_call_notification_activity = 2131427463;
        public static int preventivi_row = 2131427464;
        public static int simple_list_item = 2131427468;
        public static int splash = 2131427469;
        public static int table_row = 2131427471;
        public static int toolbar = 2131427472;
        public static int toolbar_back = 2131427473;
        public static int usatoprecamera_activity = 2131427474;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_main = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_new = 2131623937;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int config = 2131755008;

        private raw() {
        }
    }

    public static final class string {
        public static int accept = 2131820571;
        public static int action_search = 2131820572;
        public static int action_settings = 2131820573;
        public static int anagrafica = 2131820574;
        public static int anagrafica2 = 2131820575;
        public static int app_name = 2131820577;
        public static int call_ended = 2131820585;
        public static int chat = 2131820596;
        public static int close = 2131820598;
        public static int close_accept = 2131820599;
        public static int confirm_end = 2131820618;
        public static int connect = 2131820619;
        public static int connection_need = 2131820620;
        public static int default_web_client_id = 2131820621;
        public static int drawer_close = 2131820622;
        public static int drawer_open = 2131820623;
        public static int error_page = 2131820626;
        public static int firebase_database_url = 2131820631;
        public static int gcm_defaultSenderId = 2131820632;
        public static int google_api_key = 2131820633;
        public static int google_app_id = 2131820634;
        public static int google_crash_reporting_api_key = 2131820635;
        public static int google_storage_bucket = 2131820636;
        public static int imponibile = 2131820639;
        public static int insert_credentials = 2131820640;
        public static int interventi = 2131820641;
        public static int key_account = 2131820643;
        public static int key_dashboardv2 = 2131820644;
        public static int key_documentilist = 2131820645;
        public static int key_documents = 2131820646;
        public static int key_fidelity = 2131820647;
        public static int key_grafici = 2131820648;
        public static int key_info = 2131820649;
        public static int key_interventi = 2131820650;
        public static int key_intro = 2131820651;
        public static int key_logout = 2131820652;
        public static int key_news = 2131820653;
        public static int key_obd = 2131820654;
        public static int key_obdlog = 2131820655;
        public static int key_planningteam = 2131820656;
        public static int key_position = 2131820657;
        public static int key_presenze = 2131820658;
        public static int key_preventiviclienti = 2131820659;
        public static int key_reports = 2131820660;
        public static int key_timbrature = 2131820661;
        public static int key_usatolist = 2131820662;
        public static int key_videochat = 2131820663;
        public static int key_videocheck = 2131820664;
        public static int lavorazioni = 2131820665;
        public static int lavori = 2131820666;
        public static int loading = 2131820667;
        public static int loading2 = 2131820668;
        public static int loading3 = 2131820669;
        public static int login = 2131820670;
        public static int login_error = 2131820671;
        public static int nav_item_home = 2131820772;
        public static int newcall = 2131820773;
        public static int no = 2131820774;
        public static int no_preventivo = 2131820775;
        public static int no_room = 2131820776;
        public static int notification = 2131820777;
        public static int password = 2131820778;
        public static int permission = 2131820784;
        public static int project_id = 2131820785;
        public static int properties = 2131820786;
        public static int remember_login = 2131820787;
        public static int send = 2131820792;
        public static int send_photo = 2131820793;
        public static int si = 2131820794;
        public static int take_photo = 2131820798;
        public static int title_activity_home = 2131820799;
        public static int title_activity_info = 2131820800;
        public static int title_home = 2131820801;
        public static int title_info = 2131820802;
        public static int totale = 2131820803;
        public static int try_connect = 2131820804;
        public static int upload_err = 2131820805;
        public static int upload_ok = 2131820806;
        public static int username = 2131820807;
        public static int version = 2131820808;

        private string() {
        }
    }

    public static final class style {
        public static int MyMaterialTheme = 2131886390;
        public static int MyMaterialTheme_Base = 2131886391;
        public static int MyMaterialTheme_Base_withBar = 2131886392;
        public static int MyMaterialTheme_withBar = 2131886393;

        private style() {
        }
    }

    private R() {
    }
}
