package com.drabelio.ONEBTRemote;

public final class R {
    public static final class anim {
        public static final int bottom_to_top = 2130968576;
        public static final int left_to_right = 2130968577;
        public static final int right_to_left = 2130968578;
        public static final int rotate90 = 2130968579;
        public static final int rotateback90 = 2130968580;
        public static final int top_to_bottom = 2130968581;
        public static final int x_enter = 2130968582;
        public static final int x_exit = 2130968583;
        public static final int y_enter = 2130968584;
        public static final int y_exit = 2130968585;
    }

    public static final class attr {
    }

    public static final class color {
        public static final int cyrus_one_app_background_colour = 2131099648;
        public static final int cyrus_one_app_dark_background_colour = 2131099649;
        public static final int cyrus_one_app_device_table_colour = 2131099650;
        public static final int cyrus_one_app_gray_text = 2131099651;
        public static final int cyrus_one_app_mid_dark_background_colour = 2131099652;
        public static final int cyrus_one_app_rect_border_colour = 2131099653;
        public static final int cyrus_one_app_seekbar_yellow = 2131099654;
        public static final int cyrus_one_app_white_text = 2131099655;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131034112;
        public static final int activity_vertical_margin = 2131034113;
    }

    public static final class drawable {
        public static final int amp = 2130837504;
        public static final int arrow = 2130837505;
        public static final int back_button = 2130837506;
        public static final int background_line = 2130837507;
        public static final int balance_drawable = 2130837508;
        public static final int brightness_down = 2130837509;
        public static final int brightness_up = 2130837510;
        public static final int cyrus_logo = 2130837511;
        public static final int disconnect_button = 2130837512;
        public static final int ic_launcher = 2130837513;
        public static final int input_av = 2130837514;
        public static final int input_bluetooth = 2130837515;
        public static final int input_coax = 2130837516;
        public static final int input_five = 2130837517;
        public static final int input_four = 2130837518;
        public static final int input_optical = 2130837519;
        public static final int input_phono = 2130837520;
        public static final int input_seven = 2130837521;
        public static final int input_six = 2130837522;
        public static final int input_three = 2130837523;
        public static final int input_usbb = 2130837524;
        public static final int mute = 2130837525;
        public static final int one_logo = 2130837526;
        public static final int one_logo_large = 2130837527;
        public static final int progress = 2130837528;
        public static final int rectangle = 2130837529;
        public static final int rectangle_bg = 2130837530;
        public static final int rectangle_bg_dark = 2130837531;
        public static final int rectangle_bg_mid_dark = 2130837532;
        public static final int rectangle_bg_square = 2130837533;
        public static final int select_device = 2130837534;
        public static final int send_button = 2130837535;
        public static final int settings = 2130837536;
        public static final int thumb_focussed = 2130837537;
        public static final int thumb_normal = 2130837538;
        public static final int thumb_pressed = 2130837539;
    }

    public static final class id {
        public static final int TitleText = 2131296349;
        public static final int appUsageArrow = 2131296276;
        public static final int appUsageBoxLayout = 2131296274;
        public static final int appUsageText = 2131296275;
        public static final int appVerNo = 2131296340;
        public static final int avDirectActivityTitle = 2131296257;
        public static final int avDirectArrow = 2131296336;
        public static final int avDirectBoxLayout = 2131296332;
        public static final int avDirectInfoLayout = 2131296258;
        public static final int avDirectLayout = 2131296256;
        public static final int avDirectStatusText = 2131296335;
        public static final int avDirectText = 2131296334;
        public static final int avDirectText1 = 2131296259;
        public static final int avDirectText2 = 2131296260;
        public static final int avDirectTitle = 2131296333;
        public static final int backButtonSettings = 2131296317;
        public static final int backButtonText = 2131296261;
        public static final int balanceControlLabel = 2131296327;
        public static final int balanceControlSetting = 2131296326;
        public static final int balanceControlSlider = 2131296328;
        public static final int balanceLeftIndicator = 2131296329;
        public static final int balanceRightIndicator = 2131296330;
        public static final int brightnessDownButton = 2131296301;
        public static final int brightnessUpButton = 2131296302;
        public static final int btnEight = 2131296305;
        public static final int btnFive = 2131296306;
        public static final int btnFour = 2131296311;
        public static final int btnOne = 2131296310;
        public static final int btnSeven = 2131296307;
        public static final int btnSix = 2131296313;
        public static final int btnThree = 2131296312;
        public static final int btnTwo = 2131296304;
        public static final int contactArrow = 2131296282;
        public static final int contactLayout = 2131296280;
        public static final int contactText = 2131296281;
        public static final int controlLayout = 2131296298;
        public static final int deviceBleId = 2131296321;
        public static final int deviceConnectArrow = 2131296279;
        public static final int deviceConnectBoxLayout = 2131296277;
        public static final int deviceConnectText = 2131296278;
        public static final int deviceList = 2131296286;
        public static final int deviceSelectText = 2131296288;
        public static final int deviceSerialNo = 2131296322;
        public static final int deviceSettingsLabel = 2131296347;
        public static final int deviceSettingsLayout = 2131296318;
        public static final int device_name = 2131296289;
        public static final int disconnectButton = 2131296324;
        public static final int divider = 2131296290;
        public static final int feedbackActivityTitle = 2131296265;
        public static final int feedbackArrow = 2131296342;
        public static final int feedbackBackButton = 2131296264;
        public static final int feedbackBoxLayout = 2131296320;
        public static final int feedbackCyrusLogo = 2131296269;
        public static final int feedbackEmailField = 2131296267;
        public static final int feedbackLayout = 2131296263;
        public static final int feedbackNameField = 2131296266;
        public static final int feedbackSendButton = 2131296270;
        public static final int feedbackSuggestionField = 2131296268;
        public static final int feedbackText2 = 2131296341;
        public static final int helpActivityTitle = 2131296273;
        public static final int helpBackButton = 2131296272;
        public static final int helpBackground = 2131296271;
        public static final int helpCyrusLogo = 2131296283;
        public static final int helpText = 2131296284;
        public static final int listOneAmp = 2131296287;
        public static final int maxVolLabel = 2131296343;
        public static final int maxVolProgress = 2131296344;
        public static final int maxVolSeekBar = 2131296345;
        public static final int maxVolSetting = 2131296325;
        public static final int nextButtonText = 2131296262;
        public static final int noDevicesText = 2131296295;
        public static final int oneLogoControl = 2131296300;
        public static final int oneSoftwareVer = 2131296323;
        public static final int progressBar = 2131296293;
        public static final int rectangle_drawable = 2131296350;
        public static final int remoteCommandResponseEditText = 2131296297;
        public static final int remoteCommandSendEditText = 2131296296;
        public static final int remoteCommandsButton = 2131296314;
        public static final int screenLayout = 2131296285;
        public static final int selectDeviceButton = 2131296348;
        public static final int settingsActivityTitle = 2131296346;
        public static final int settingsButton = 2131296299;
        public static final int settingsLayout = 2131296316;
        public static final int soundSettingsLabel = 2131296331;
        public static final int stuckArrow = 2131296339;
        public static final int stuckBoxLayout = 2131296319;
        public static final int stuckText = 2131296337;
        public static final int stuckText2 = 2131296338;
        public static final int textView = 2131296294;
        public static final int titleCyrusLogo = 2131296291;
        public static final int titleOneLogo = 2131296292;
        public static final int toggleMuteButton = 2131296303;
        public static final int volumeControlSlider = 2131296308;
        public static final int volumeDownButton = 2131296309;
        public static final int volumeUpButton = 2131296315;
    }

    public static final class layout {
        public static final int actionbar_indeterminate_progress = 2130903040;
        public static final int avdirect_activity = 2130903041;
        public static final int feedback_activity = 2130903042;
        public static final int help_activity = 2130903043;
        public static final int listitem_device = 2130903044;
        public static final int no_devices = 2130903045;
        public static final int remote_commands_layout = 2130903046;
        public static final int remote_control = 2130903047;
        public static final int settings_activity = 2130903048;
        public static final int title_screen = 2130903049;
    }

    public static final class string {
        public static final int action_settings = 2131165184;
        public static final int appUsageClickable = 2131165185;
        public static final int appUsageHelp = 2131165186;
        public static final int appVerNo = 2131165187;
        public static final int app_name = 2131165188;
        public static final int avDirectActivityTitle = 2131165189;
        public static final int avDirectClickableStatusTextOff = 2131165190;
        public static final int avDirectClickableStatusTextOn = 2131165191;
        public static final int avDirectClickableText = 2131165192;
        public static final int avDirectClickableTitle = 2131165193;
        public static final int avDirectScreen1Text1 = 2131165194;
        public static final int avDirectScreen1Text2 = 2131165195;
        public static final int avDirectScreen2Text1 = 2131165196;
        public static final int avDirectScreen2Text2 = 2131165197;
        public static final int avDirectScreenFinText1 = 2131165198;
        public static final int avDirectScreenFinText2 = 2131165199;
        public static final int backButton = 2131165200;
        public static final int backButtonText = 2131165201;
        public static final int brightnessControls = 2131165202;
        public static final int command = 2131165203;
        public static final int contactEmail = 2131165204;
        public static final int contactNumber = 2131165205;
        public static final int contactUsClickable = 2131165206;
        public static final int contactUsHelp = 2131165207;
        public static final int cyrusLogo = 2131165208;
        public static final int deviceSelectString = 2131165209;
        public static final int feedbackActivityTitle = 2131165210;
        public static final int feedbackClickableText = 2131165211;
        public static final int feedbackClickableTitle = 2131165212;
        public static final int feedbackEmailHint = 2131165213;
        public static final int feedbackNameHint = 2131165214;
        public static final int feedbackRecipient = 2131165215;
        public static final int feedbackSendButton = 2131165216;
        public static final int feedbackSender = 2131165217;
        public static final int feedbackSenderPw = 2131165218;
        public static final int feedbackSuggestionHint = 2131165219;
        public static final int helpActivityTitle = 2131165220;
        public static final int helpArrows = 2131165221;
        public static final int inputControls = 2131165222;
        public static final int minus = 2131165223;
        public static final int muteControl = 2131165224;
        public static final int nextButtonText = 2131165225;
        public static final int noConnectClickable = 2131165226;
        public static final int noConnectHelp = 2131165227;
        public static final int noDeviceName = 2131165228;
        public static final int noDevicesDetected = 2131165229;
        public static final int oneAmpFront = 2131165230;
        public static final int oneLogo = 2131165231;
        public static final int one_switched_on = 2131165232;
        public static final int output = 2131165233;
        public static final int plus = 2131165234;
        public static final int remote_commands = 2131165235;
        public static final int scanning = 2131165236;
        public static final int selectDeviceButton = 2131165237;
        public static final int settingsActivityTitle = 2131165238;
        public static final int settingsBalanceL = 2131165239;
        public static final int settingsBalanceR = 2131165240;
        public static final int settingsDeviceId = 2131165241;
        public static final int settingsDeviceLabel = 2131165242;
        public static final int settingsDisconnect = 2131165243;
        public static final int settingsSerialNo = 2131165244;
        public static final int settingsSoftwareVer = 2131165245;
        public static final int settingsSoundBalance = 2131165246;
        public static final int settingsSoundLabel = 2131165247;
        public static final int settingsSoundMaxVolume = 2131165248;
        public static final int stuckClickableText = 2131165249;
        public static final int stuckClickableTitle = 2131165250;
        public static final int testFeedbackRecipient = 2131165251;
        public static final int titleHelloMessage = 2131165252;
        public static final int titleHelpClickable = 2131165253;
        public static final int volControlSliderLabel = 2131165254;
    }

    public static final class style {
        public static final int AppTheme = 2131230720;
        public static final int TextColour = 2131230721;
    }
}
