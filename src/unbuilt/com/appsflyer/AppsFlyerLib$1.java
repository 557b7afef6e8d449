/*
 * Handles the result of a deep-link attribution fetch. On success it merges the fetched values
 * into the held attribution map, passes that map as JSON under "deeplinkAttribution" to
 * AppsFlyerLib.access$2700 while the context is still reachable, then to AppsFlyerLib.access$4400.
 * On error it sends only the unmerged map and reports the failure.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$1
  implements DeepLinkAttributionFetcher.ResultListener
{
  private AppsFlyerLib appsFlyerLib;
  private Map attributionData;
  private WeakReference contextReference;
  
  AppsFlyerLib$1(AppsFlyerLib paramAppsFlyerLib, Map paramMap, WeakReference paramWeakReference)
  {
    this.appsFlyerLib = paramAppsFlyerLib;
    this.attributionData = paramMap;
    this.contextReference = paramWeakReference;
  }
  
  @Override
  public final void onError(String paramString)
  {
    // With no static listener set, an error is dropped completely, and not even the unmerged map
    // is sent.
    if (AppsFlyerLib.attributionListener != null)
    {
      sendDeeplinkAttribution(this.attributionData);
      AppsFlyerLib.attributionListener.onAttributionFailure(paramString);
    }
  }
  
  @Override
  public final void onSuccess(Map<String, String> paramMap)
  {
    Iterator localIterator = paramMap.keySet().iterator();
    while (localIterator.hasNext())
    {
      String str = (String)localIterator.next();
      // A fetched key that already exists in the map overwrites the earlier value.
      this.attributionData.put(str, paramMap.get(str));
    }
    sendDeeplinkAttribution(this.attributionData);
    AppsFlyerLib.access$4400(this.attributionData);
  }
  
  private void sendDeeplinkAttribution(Map<String, String> paramMap)
  {
    // Once the weakly held context has been collected, the send is skipped.
    if (this.contextReference.get() != null) {
      AppsFlyerLib.access$2700((Context)this.contextReference.get(), "deeplinkAttribution", new JSONObject(paramMap).toString());
    }
  }
}
