package com.velvelio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int cancel=0x7f050007;
        public static final int cant_read_folder=0x7f050003;
        public static final int create=0x7f050008;
        public static final int err=0x7f05000a;
        public static final int file_name=0x7f050006;
        public static final int hello=0x7f050000;
        public static final int location=0x7f050002;
        public static final int nnew=0x7f050004;
        public static final int no_data=0x7f050009;
        public static final int select=0x7f050005;
    }
    public static final class raw {
        public static final int font1=0x7f040000;
        public static final int font2=0x7f040001;
        public static final int font3=0x7f040002;
    }
    public static final class layout {
        public static final int file_dialog_row=0x7f030000;
        public static final int main=0x7f030001;
        public static final int menu=0x7f030002;
    }
    public static final class id {
        public static final int fdButtonCancel=0x7f07000a;
        public static final int fdButtonCreate=0x7f07000b;
        public static final int fdButtonInfo=0x7f070005;
        public static final int fdButtonSelect=0x7f070006;
        public static final int fdEditTextFile=0x7f070009;
        public static final int fdLinearLayoutCreate=0x7f070007;
        public static final int fdLinearLayoutList=0x7f070003;
        public static final int fdLinearLayoutSelect=0x7f070004;
        public static final int fdrowimage=0x7f070000;
        public static final int fdrowtext=0x7f070001;
        public static final int menu_exit=0x7f070014;
        public static final int menu_freerotate=0x7f070013;
        public static final int menu_light=0x7f07000e;
        public static final int menu_norotate=0x7f070012;
        public static final int menu_open=0x7f07000d;
        public static final int menu_rotatex=0x7f07000f;
        public static final int menu_rotatey=0x7f070010;
        public static final int menu_rotatez=0x7f070011;
        public static final int path=0x7f07000c;
        public static final int relativeLayout01=0x7f070002;
        public static final int textViewFilename=0x7f070008;
    }
    public static final class drawable {
        public static final int file=0x7f020000;
        public static final int folder=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int icon=0x7f020003;
    }
    public static final class color {
        public static final int gray=0x7f060000;
    }
}
