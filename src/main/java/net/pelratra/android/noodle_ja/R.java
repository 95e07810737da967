package net.pelratra.android.noodle_ja;

public final class R {
    public static final class attr {}
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int bgm_battle_a=0x7f040000;
        public static final int bgm_battle_b=0x7f040001;
        public static final int bgm_battle_c=0x7f040002;
        public static final int bgm_main=0x7f040003;
        public static final int bgm_main_intro=0x7f040004;
        public static final int bgm_making_intro=0x7f040005;
        public static final int bgm_making_main=0x7f040006;
        public static final int bgm_title=0x7f040007;
        public static final int bgm_title_intro=0x7f040008;
        public static final int se_01=0x7f040009;
        public static final int se_aura=0x7f04000a;
        public static final int se_aura_2=0x7f04000b;
        public static final int se_charge=0x7f04000c;
        public static final int se_combo_0=0x7f04000d;
        public static final int se_combo_1=0x7f04000e;
        public static final int se_combo_2=0x7f04000f;
        public static final int se_combo_3=0x7f040010;
        public static final int se_critical=0x7f040011;
        public static final int se_damage=0x7f040012;
        public static final int se_denkyu=0x7f040013;
        public static final int se_drumroll=0x7f040014;
        public static final int se_goukeichi=0x7f040015;
        public static final int se_heal=0x7f040016;
        public static final int se_icon_fly=0x7f040017;
        public static final int se_kanashimi=0x7f040018;
        public static final int se_kiran=0x7f040019;
        public static final int se_kiran_2=0x7f04001a;
        public static final int se_miss=0x7f04001b;
        public static final int se_money_nyuukin=0x7f04001c;
        public static final int se_money_shukkin=0x7f04001d;
        public static final int se_morning=0x7f04001e;
        public static final int se_night=0x7f04001f;
        public static final int se_panel_high=0x7f040020;
        public static final int se_panel_low=0x7f040021;
        public static final int se_param_down=0x7f040022;
        public static final int se_param_up=0x7f040023;
        public static final int se_pingpong=0x7f040024;
        public static final int se_ramen=0x7f040025;
        public static final int se_roulette=0x7f040026;
        public static final int se_sasaxtu=0x7f040027;
        public static final int se_secchi=0x7f040028;
        public static final int se_seimen_vib=0x7f040029;
        public static final int se_tekkyo=0x7f04002a;
        public static final int se_water=0x7f04002b;
        public static final int se_yorokobi=0x7f04002c;
        public static final int snd=0x7f04002d;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
}
