package project.android.fastimageprocessing;

public final class R {

	public static final class drawable {
		public static final int ic_launcher=2130837843;
		public static final int lookup=2130837865;
		public static final int lookup_amatorka=2130837866;
		public static final int lookup_miss_etikate=2130837867;
		public static final int lookup_soft_elegance_1=2130837868;
		public static final int lookup_soft_elegance_2=2130837869;
	}
	public static final class style {
        public static final int AppBaseTheme=2131427340;

        public static final int AppTheme=2131427502;
	}
	public static final class string {
        public static final int app_name=2131296379;
	}
}
