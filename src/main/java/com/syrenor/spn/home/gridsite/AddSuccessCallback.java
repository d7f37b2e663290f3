/*
 * Success step of the add chain. Whatever SaveResult the flow yields is ignored, and the tapped
 * row's holder is marked as added, which swaps its add button for the added label.
 */
package com.syrenor.spn.home.gridsite;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class AddSuccessCallback extends Lambda implements Function1 {
   final AddClickListener listener;

   @Override
   public Object invoke(Object result) {
      this.onSuccess((GridSiteManager.SaveResult)result);
      return Unit.INSTANCE;
   }

   public final void onSuccess(GridSiteManager.SaveResult it) {
      AddGridSiteActivity.SiteViewHolder.setAdded(this.listener.holder, true);
   }

   AddSuccessCallback(AddClickListener listener) {
      super(1);
      this.listener = listener;
   }
}
