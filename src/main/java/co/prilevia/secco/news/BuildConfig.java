package co.prilevia.secco.news;

import co.prilevia.secco.pabianicenews.AlarmReceiver;
import co.prilevia.secco.pabianicenews.CounterWidget;
import co.prilevia.secco.pabianicenews.CounterWidgetTransparent;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "co.prilevia.secco.pabianicenews";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wzp";
  public static final int VERSION_CODE = 125;
  public static final String VERSION_NAME = "2.4.1";
  public static final String TAG = "wiadomoscizpabianic";
  public static final int NOTIFICATION_UNIQUE_ID = 762345203;
  public static final int THIS_APPS_DEFAULT_DEF_ID = 1;
  public static final String WAKELOCK = "co.prilevia.secco.pabianicenews:wakelock";
  public static final String PRIVACY_LINK = "http://newsportal.example/policy/news_from_pabianice_privacy_policy.html";
  public static final boolean ADD_IN_NEWS_LIST = true;
  public static final String DATABASE_NAME = "wiadomoscizpabianic.db";
  public static final boolean ERROR_LOGGING = true;
  public static final int[] FEEDS_TO_SHOW = {1};
  public static final String TEST = "wzp";
  public static final String ADMOB_AD_ID = "YOUR_ADMOB_AD_UNIT_ID";
  public static final Class ALARM_RECEIVER_CLASS = AlarmReceiver.class;
  public static final Class COUNTER_WIDGET_CLASS = CounterWidget.class;
  public static final Class COUNTER_WIDGET_TRANSPARENT_CLASS = CounterWidgetTransparent.class;
  public static final String ALARM_START = "co.prilevia.secco.pabianicenews.START_ALARM";
  public static final String WIDGET_ID_KEY = "co.prilevia.secco.pabianicenews";
}
