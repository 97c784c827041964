/*
 * Shows the bot FAQ list through the shared FAQ view. Content setup is left empty, and only the
 * navigation bar is changed when the page appears.
 */
package com.ixnenex.octochat.views.chat.bot;

import android.content.Context;

import app.faq.FaqView2;

public class BotFaqPage extends FaqView2 {
   public BotFaqPage(Context context) {
       super(context);
   }

   @Override
   protected void initContext(Context context)
   {
       super.initContext(context);
   }

    protected void setupContent()
    {
    }

    @Override
    public void viewWillAppear(Boolean animated)
    {
        super.viewWillAppear(animated);
        // All bars are cleared first, so the back button is the only control added back before the
        // title is set.
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("chatgpt_faqs"),true);

    }
}
