package com.zalsaro.prompter;

public final class R {
    private R() {}
    public static final class layout {
        public static int activity_guide = 2131427356;
        public static int activity_main = 2131427357;
        public static int overlay = 2131427365;
        private layout() {}
    }
    public static final class drawable {
        public static int bg_btn_light = 2131165263;
        public static int bg_btn_mini = 2131165264;
        public static int bg_btn_primary = 2131165265;
        public static int bg_card = 2131165266;
        public static int bg_card_light = 2131165267;
        private drawable() {}
    }
    public static final class id {
        public static int btnBack = 2131230785;
        public static int btnCloud = 2131230786;
        public static int btnExit = 2131230787;
        public static int btnHelp = 2131230788;
        public static int btnHide = 2131230789;
        public static int btnMirror = 2131230790;
        public static int btnPlay = 2131230791;
        public static int btnRestore = 2131230792;
        public static int btnSave = 2131230793;
        public static int btnStart = 2131230794;
        public static int btnStop = 2131230795;
        public static int btnWake = 2131230796;
        public static int control = 2131230805;
        public static int edText = 2131230812;
        public static int edTitle = 2131230813;
        public static int guideBody = 2131230821;
        public static int guideDots = 2131230822;
        public static int guideNext = 2131230823;
        public static int guideSkip = 2131230824;
        public static int guideTitle = 2131230825;
        public static int prompter = 2131230852;
        public static int sbSize = 2131230856;
        public static int sbSpeed = 2131230857;
        public static int sbZone = 2131230858;
        public static int tSize = 2131230886;
        public static int tSpeed = 2131230887;
        public static int tvIcp = 2131230912;
        public static int tvStat = 2131230913;
        public static int tvTitleBar = 2131230914;
        private id() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 2131558428;
        private string() {}
    }
    public static final class style {
        public static int Theme_Prompter = 2131624202;
        private style() {}
    }
    public static final class xml {
        public static int file_paths = 2131755008;
        private xml() {}
    }
}
