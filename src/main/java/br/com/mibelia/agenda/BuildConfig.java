package br.com.mibelia.agenda;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.mibelia.agenda";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.0.18";
  public static final String SUPABASE_URL = "https://project.supabase.example";
  public static final String SUPABASE_ANON = "YOUR_SUPABASE_ANON_KEY";
}
