/*
 * Subclass of BillContactsView that only passes its context to the parent constructor.
 */
package app.ewallet.beneficiary;

import android.content.Context;

import com.ixnenex.octochat.views.ewallet.payment_services.BillContactsView;

public class ServicesView extends BillContactsView {
    public ServicesView(Context context) {
        super(context);
    }

}
