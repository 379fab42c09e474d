/*
 * init records whether the screen measures exactly 180 by 196 and whether the lowercased
 * microedition.platform property contains "nokia", "ericsson" or "intent". On an ericsson platform
 * it also probes for the AMMS GlobalManager class and prints a message when the class is absent.
 */
package unnamed;

// ============================================================================
// Component: Platform
// Description: 移动设备平台信息
// ============================================================================
public final class Platform
{
    /**
     * Null until init has run.
     */
    public static String platform;

    /**
     * Each flag is false until init sets it.
     */
    public static boolean isEricsson,
    			   isNokia,
    			   isIntent,
                   isSpecialScreen;   // 特别屏幕尺寸

    // ========================================================================
    // Method: init
    // Description: 初始化平台相关信息
    // ========================================================================
    public static void init(int width, int height)
    {
        // 确定屏幕尺寸类型
        isSpecialScreen = width == 180 && height == 196;
        // 取得手机平台
        platform = System.getProperty("microedition.platform").toLowerCase();

        // 手机平台判断
        isNokia = platform.indexOf("nokia") != -1;
        isEricsson = platform.indexOf("ericsson") != -1;
        isIntent = platform.indexOf("intent") != -1;

        platform.equals("j2me");
        if (isEricsson)
        {
        	try
            {
                // Only whether the class loads is checked; the result is not stored.
                Class.forName("javax.microedition.amms.GlobalManager");
            }
            catch (ClassNotFoundException nf)
            {
                System.out.println("can not find class javax.microedition.amms.GlobalManager!!!!!!!!");
            }
        }
    }

}
