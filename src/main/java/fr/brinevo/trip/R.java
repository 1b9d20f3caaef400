package fr.brinevo.trip;

public final class R {
    public static final class xml {
        public static final int settings=0x7f040000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
    public static final class string {
        public static final int ScrollView1=0x7f080000;
        public static final int action_settings=0x7f080001;
        public static final int app_name=0x7f080002;
        public static final int cancel=0x7f080003;
        public static final int cantsave=0x7f080004;
        public static final int filename=0x7f080005;
        public static final int hello_world=0x7f080006;
        public static final int importuri=0x7f080007;
        public static final int newfile=0x7f080008;
        public static final int newfilet=0x7f080009;
        public static final int overwritefile=0x7f08000a;
        public static final int pref_interface=0x7f08000b;
        public static final int pref_interface_summary=0x7f08000c;
        public static final int pref_interface_title=0x7f08000d;
        public static final int run=0x7f08000e;
        public static final int saveas=0x7f08000f;
        public static final int savefile=0x7f080010;
        public static final int share=0x7f080011;
        public static final int tabEditor=0x7f080012;
        public static final int warning=0x7f080013;
    }
    public static final class menu {
        public static final int main=0x7f090000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int inspectview=0x7f030001;
        public static final int list_dir=0x7f030002;
        public static final int savedialog=0x7f030003;
    }
    public static final class id {
        public static final int action_settings=0x7f0a0015;
        public static final int column1=0x7f0a000a;
        public static final int column2=0x7f0a000b;
        public static final int column3=0x7f0a000c;
        public static final int editText1=0x7f0a0002;
        public static final int filename=0x7f0a0010;
        public static final int filenameView=0x7f0a0001;
        public static final int helpview=0x7f0a0008;
        public static final int inspectview=0x7f0a0009;
        public static final int label=0x7f0a000e;
        public static final int listViewfiles=0x7f0a000f;
        public static final int logo=0x7f0a000d;
        public static final int newfile=0x7f0a0013;
        public static final int progressBarHelp=0x7f0a0007;
        public static final int run=0x7f0a0011;
        public static final int savefile=0x7f0a0012;
        public static final int scrollView1=0x7f0a0003;
        public static final int share=0x7f0a0014;
        public static final int tabEdit=0x7f0a0000;
        public static final int tabHelp=0x7f0a0006;
        public static final int textView1=0x7f0a0004;
        public static final int webView1=0x7f0a0005;
    }
    public static final class drawable {
        public static final int action_help=0x7f020000;
        public static final int action_search=0x7f020001;
        public static final int av_play=0x7f020002;
        public static final int collections_collection=0x7f020003;
        public static final int collections_view_as_list=0x7f020004;
        public static final int content_edit=0x7f020005;
        public static final int content_new=0x7f020006;
        public static final int content_save=0x7f020007;
        public static final int hardware_computer=0x7f020008;
        public static final int ic_launcher=0x7f020009;
        public static final int social_share=0x7f02000a;
        public static final int social_share1=0x7f02000b;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class attr {
    }
    public static final class array {
        public static final int pref_interface_entries=0x7f070000;
        public static final int pref_interface_values=0x7f070001;
    }
}
