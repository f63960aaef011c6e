/*
 * Checks that each splash-menu button opens its screen. Buttons and expected activity classes are
 * matched by index, and each tap's started intent is launched and its class compared.
 */
package findapp.locateph.myappalert;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;

import findapp.locateph.myappalert.activity.FindCountDownActivity;
import findapp.locateph.myappalert.activity.FindSMSSettingActivity;
import findapp.locateph.myappalert.activity.FindSplashMenuActivity;
import findapp.locateph.myappalert.activity.FindToFindActivity;

public class MenuTest extends PhoneTest {

    @Test
    public void eachMenuButtonOpensItsScreen() throws Exception {
        Activity menu = start(FindSplashMenuActivity.class);
        // Both arrays must keep the same length and order. For example, btn_dont_touch at index 2
        // must match FindCountDownActivity.
        int[] buttons = {R.id.btn_clap_to_find, R.id.btn_sms_setting, R.id.btn_dont_touch};
        Class<?>[] screens = {FindToFindActivity.class, FindSMSSettingActivity.class, FindCountDownActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(menu, buttons[i]);
            Activity opened = start(nextStarted(menu));
            assertEquals(screens[i], opened.getClass());
        }
    }
}
