package com.umeng.message.lib;

public final class R {
	public static final class color {
		public static final int vk_black = 2131558507;
		public static final int vk_black_pressed = 2131558508;
		public static final int vk_clear = 2131558509;
		public static final int vk_color = 2131558510;
		public static final int vk_grey_color = 2131558511;
		public static final int vk_light_color = 2131558512;
		public static final int vk_share_blue_color = 2131558513;
		public static final int vk_share_gray_line = 2131558514;
		public static final int vk_share_link_color = 2131558515;
		public static final int vk_share_link_title_color = 2131558516;
		public static final int vk_share_top_blue_color = 2131558517;
		public static final int vk_white = 2131558518;
	}

	public static final class dimen {
		public static final int vk_share_dialog_padding = 2131296355;
		public static final int vk_share_dialog_padding_top = 2131296356;
		public static final int vk_share_dialog_view_padding = 2131296357;
		public static final int vk_share_link_top_margin = 2131296358;
		public static final int vk_share_send_text_size = 2131296359;
		public static final int vk_share_settings_button_min_height = 2131296360;
		public static final int vk_share_title_link_host_size = 2131296361;
		public static final int vk_share_title_link_title_size = 2131296362;
		public static final int vk_share_title_text_size = 2131296363;
		public static final int vk_share_top_button_padding_left = 2131296364;
		public static final int vk_share_top_button_padding_right = 2131296365;
		public static final int vk_share_top_image_margin = 2131296366;
		public static final int vk_share_top_line_margin = 2131296367;
		public static final int vk_share_top_panel_height = 2131296368;
		public static final int vk_share_top_title_margin = 2131296369;
	}

	public static final class drawable {
		public static final int com_facebook_close = 2130837583;
		public static final int ic_ab_app = 2130837590;
		public static final int ic_ab_done = 2130837591;
		public static final int umeng_socialize_alipay = 2130837902;
		public static final int umeng_socialize_back_icon = 2130837903;
		public static final int umeng_socialize_btn_bg = 2130837904;
		public static final int umeng_socialize_copy = 2130837905;
		public static final int umeng_socialize_copyurl = 2130837906;
		public static final int umeng_socialize_delete = 2130837907;
		public static final int umeng_socialize_ding = 2130837908;
		public static final int umeng_socialize_douban = 2130837909;
		public static final int umeng_socialize_dropbox = 2130837910;
		public static final int umeng_socialize_edit_bg = 2130837911;
		public static final int umeng_socialize_evernote = 2130837912;
		public static final int umeng_socialize_facebook = 2130837913;
		public static final int umeng_socialize_fav = 2130837914;
		public static final int umeng_socialize_fbmessage = 2130837915;
		public static final int umeng_socialize_flickr = 2130837916;
		public static final int umeng_socialize_foursquare = 2130837917;
		public static final int umeng_socialize_gmail = 2130837918;
		public static final int umeng_socialize_google = 2130837919;
		public static final int umeng_socialize_instagram = 2130837920;
		public static final int umeng_socialize_kakao = 2130837921;
		public static final int umeng_socialize_laiwang = 2130837922;
		public static final int umeng_socialize_laiwang_dynamic = 2130837923;
		public static final int umeng_socialize_line = 2130837924;
		public static final int umeng_socialize_linkedin = 2130837925;
		public static final int umeng_socialize_menu_default = 2130837926;
		public static final int umeng_socialize_more = 2130837927;
		public static final int umeng_socialize_pinterest = 2130837928;
		public static final int umeng_socialize_pocket = 2130837929;
		public static final int umeng_socialize_qq = 2130837930;
		public static final int umeng_socialize_qzone = 2130837931;
		public static final int umeng_socialize_renren = 2130837932;
		public static final int umeng_socialize_share_music = 2130837933;
		public static final int umeng_socialize_share_video = 2130837934;
		public static final int umeng_socialize_share_web = 2130837935;
		public static final int umeng_socialize_sina = 2130837936;
		public static final int umeng_socialize_sms = 2130837937;
		public static final int umeng_socialize_tumblr = 2130837938;
		public static final int umeng_socialize_twitter = 2130837939;
		public static final int umeng_socialize_tx = 2130837940;
		public static final int umeng_socialize_wechat = 2130837941;
		public static final int umeng_socialize_whatsapp = 2130837942;
		public static final int umeng_socialize_wxcircle = 2130837943;
		public static final int umeng_socialize_yixin = 2130837944;
		public static final int umeng_socialize_yixin_circle = 2130837945;
		public static final int umeng_socialize_ynote = 2130837946;
		public static final int vk_clear_shape = 2130837947;
		public static final int vk_gray_transparent_shape = 2130837948;
		public static final int vk_icon = 2130837949;
		public static final int vk_share_send_button_background = 2130837950;
	}

	public static final class id {
		public static final int attachmentLinkLayout = 2131624877;
		public static final int captchaAnswer = 2131624867;
		public static final int captcha_container = 2131624865;
		public static final int com_facebook_fragment_container = 2131624679;
		public static final int com_facebook_login_activity_progress_bar = 2131624680;
		public static final int copyUrl = 2131624868;
		public static final int imageView = 2131624866;
		public static final int imagesContainer = 2131624876;
		public static final int imagesScrollView = 2131624875;
		public static final int linkHost = 2131624879;
		public static final int linkTitle = 2131624878;
		public static final int notification_bar_image = 2131624858;
		public static final int notification_large_icon1 = 2131624860;
		public static final int notification_large_icon2 = 2131624864;
		public static final int notification_text = 2131624862;
		public static final int notification_title = 2131624861;
		public static final int postContentLayout = 2131624873;
		public static final int postSettingsLayout = 2131624880;
		public static final int progress = 2131624822;
		public static final int progressBar = 2131624663;
		public static final int progress_bar = 2131624841;
		public static final int progress_bar_parent = 2131624848;
		public static final int root = 2131624849;
		public static final int sendButton = 2131624872;
		public static final int sendButtonLayout = 2131624870;
		public static final int sendProgress = 2131624871;
		public static final int shareText = 2131624874;
		public static final int socialize_image_view = 2131624829;
		public static final int socialize_text_view = 2131624830;
		public static final int topBarLayout = 2131624869;
		public static final int umeng_back = 2131624844;
		public static final int umeng_del = 2131624857;
		public static final int umeng_image_edge = 2131624854;
		public static final int umeng_share_btn = 2131624845;
		public static final int umeng_share_icon = 2131624855;
		public static final int umeng_socialize_follow = 2131624846;
		public static final int umeng_socialize_follow_check = 2131624847;
		public static final int umeng_socialize_share_bottom_area = 2131624853;
		public static final int umeng_socialize_share_edittext = 2131624851;
		public static final int umeng_socialize_share_titlebar = 2131624850;
		public static final int umeng_socialize_share_word_num = 2131624852;
		public static final int umeng_socialize_titlebar = 2131624842;
		public static final int umeng_title = 2131624843;
		public static final int umeng_web_title = 2131624856;
		public static final int upush_notification1 = 2131624859;
		public static final int upush_notification2 = 2131624863;
		public static final int webView = 2131624031;
		public static final int webview = 2131623947;
	}

	public static final class layout {
		public static final int com_facebook_activity_layout = 2130903179;
		public static final int com_facebook_login_fragment = 2130903180;
		public static final int socialize_share_menu_item = 2130903263;
		public static final int umeng_socialize_activity_kakao_webview = 2130903268;
		public static final int umeng_socialize_oauth_dialog = 2130903269;
		public static final int umeng_socialize_share = 2130903270;
		public static final int upush_bar_image_notification = 2130903271;
		public static final int upush_notification = 2130903272;
		public static final int vk_captcha_dialog = 2130903273;
		public static final int vk_open_auth_dialog = 2130903274;
		public static final int vk_share_dialog = 2130903275;
	}

	public static final class string {
		public static final int com_facebook_dialogloginactivity_ok_button = 2131165455;
		public static final int com_facebook_image_download_unknown_error = 2131165456;
		public static final int com_facebook_internet_permission_error_message = 2131165457;
		public static final int com_facebook_internet_permission_error_title = 2131165458;
		public static final int com_facebook_like_button_liked = 2131165459;
		public static final int com_facebook_like_button_not_liked = 2131165460;
		public static final int com_facebook_loading = 2131165461;
		public static final int com_facebook_loginview_cancel_action = 2131165462;
		public static final int com_facebook_loginview_log_in_button = 2131165463;
		public static final int com_facebook_loginview_log_in_button_long = 2131165464;
		public static final int com_facebook_loginview_log_out_action = 2131165465;
		public static final int com_facebook_loginview_log_out_button = 2131165466;
		public static final int com_facebook_loginview_logged_in_as = 2131165467;
		public static final int com_facebook_loginview_logged_in_using_facebook = 2131165468;
		public static final int com_facebook_requesterror_password_changed = 2131165469;
		public static final int com_facebook_requesterror_permissions = 2131165470;
		public static final int com_facebook_requesterror_reconnect = 2131165471;
		public static final int com_facebook_send_button_text = 2131165472;
		public static final int com_facebook_share_button_text = 2131165473;
		public static final int com_facebook_tooltip_default = 2131165474;
		public static final int foursquare_content = 2131165565;
		public static final int foursquare_no_client = 2131165566;
		public static final int foursquare_showword = 2131165567;
		public static final int kakao_content = 2131165634;
		public static final int kakao_no_client = 2131165635;
		public static final int kakao_no_content = 2131165636;
		public static final int kakao_showword = 2131165637;
		public static final int messenger_send_button_text = 2131165664;
		public static final int umeng_socialize_sharetodouban = 2131166193;
		public static final int umeng_socialize_sharetolinkin = 2131166194;
		public static final int umeng_socialize_sharetorenren = 2131166195;
		public static final int umeng_socialize_sharetosina = 2131166196;
		public static final int umeng_socialize_sharetotencent = 2131166197;
		public static final int umeng_socialize_sharetotwitter = 2131166198;
		public static final int vk_enter_captcha_text = 2131166214;
		public static final int vk_name = 2131166215;
		public static final int vk_new_message_text = 2131166216;
		public static final int vk_new_post_settings = 2131166217;
		public static final int vk_retry = 2131166218;
		public static final int vk_send = 2131166219;
		public static final int vk_share = 2131166220;
	}

	public static final class style {
		public static final int Theme_UMDefault = 2131362054;
		public static final int VKAlertDialog = 2131362061;
		public static final int VK_Transparent = 2131362060;
		public static final int umeng_socialize_popup_dialog = 2131362136;
	}
}
