/*
 * Handles a tap on a row's add button. Unless the button is selected or the holder has no site, it
 * builds GridSiteManager's add flow for the holder's session, maps success to AddSuccessCallback,
 * and runs the chain with the site as input.
 */
package com.syrenor.spn.home.gridsite;

import android.view.View;

import com.syrenor.dao.gen.GridSiteItem;
import com.sysatro.chain.Chain;

import kotlin.jvm.functions.Function1;

final class AddClickListener implements View.OnClickListener {
   final AddGridSiteActivity.SiteViewHolder holder;

   @Override
   public final void onClick(View it) {
      if (!it.isSelected()) {
         GridSiteItem site = this.holder.getSite();
         if (site != null) {
            Chain chain = GridSiteManager.instance.addFavoriteFlow(this.holder.getSession()).map(new AddSuccessCallback(this))
                  .onWorker();
            chain.runWithoutListener(site);
         }
      }

   }

   AddClickListener(AddGridSiteActivity.SiteViewHolder holder) {
      this.holder = holder;
   }
}
