/*
 * Subscribes to the "Olympic" OrangeConfig namespace on API 23 and above. On each update, the
 * whole namespace is pushed into Switcher for the running process and written to the same
 * SharedPreferences file that OlympicLauncher.initSwitcher loads at the next start.
 */
package com.taobao.monitor.olympic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.taobao.monitor.olympic.common.Constants;
import com.taobao.monitor.olympic.common.Global;
import com.taobao.monitor.olympic.common.Switcher;
import com.taobao.monitor.olympic.logger.Logger;
import com.taobao.orange.OConfigListener;
import com.taobao.orange.OrangeConfig;

import java.util.Map;

public class OlympicOrangeLauncher {

  private static final String TAG = "OlympicOrangeLauncher";
  private static final String ORANGE_NAMESPACE = "Olympic";

  public void init() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      OrangeConfig.getInstance().getConfigs(ORANGE_NAMESPACE);
      OrangeConfig.getInstance().registerListener(new String[]{ORANGE_NAMESPACE}, new OrangeListener(), true);
    }
  }

  private static class OrangeListener implements OConfigListener {

    public void onConfigUpdate(String group, Map<String, String> config) {
      // Re-reads the full namespace instead of using the passed config; a null or empty result
      // skips the update.
      Map<String, String> all = OrangeConfig.getInstance().getConfigs(ORANGE_NAMESPACE);
      if (all != null && all.size() > 0) {
        onUpdate(all);
      }
    }

    private void onUpdate(Map<String, String> newest) {
      try {
        // A ClassCastException here is logged, and the values are still persisted below.
        Switcher.update((Map) newest);
      } catch (ClassCastException e) {
        Logger.throwException(e);
      }
      // Relies on the context that OlympicLauncher.run sets first; without it this call fails.
      Context context = Global.instance().context();
      SharedPreferences sp = context.getSharedPreferences(Constants.SHARE_PREFERENCES_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sp.edit();
      for (Map.Entry<String, String> entry : newest.entrySet()) {
        try {
          editor.putString(entry.getKey(), entry.getValue());
        } catch (Exception e) {
          Logger.throwException(e);
        }
      }
      // apply writes asynchronously. Keys absent from the newest config keep their stored values.
      editor.apply();
    }
  }
}
