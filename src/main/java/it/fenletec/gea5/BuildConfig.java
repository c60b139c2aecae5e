package it.fenletec.gea5;

import it.fenletec.gea5.common.BuildName;
import it.fenletec.gea5.common.Mode609;
import it.fenletec.wmbus.config.RadioModel;
import it.fenletec.wmbus.config.UsbModel;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "it.fenletec.gea5.a2a";

  public static final String BUILD_TYPE = "debug";

  public static final String FLAVOR = "productionA2ASmartMeter";

  public static final int VERSION_CODE = 334;

  public static final String VERSION_NAME = "334";

  public static final BuildName buildName = BuildName.PRODUCTION;

  public static final Mode609 mode609 = Mode609.A2A;

  public static final RadioModel radioModel = RadioModel.MBWBLUE;

  public static final UsbModel usbModel = UsbModel.MADDALENA_169;
}
