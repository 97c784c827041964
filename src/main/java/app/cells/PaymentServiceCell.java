/*
 * A RecipientCell variant that shows a ServiceIconView in place of the inherited icon holder.
 * serviceIcon is created before super.initContext because the parent's initContext calls
 * addIconToContainer, which this class overrides to add serviceIcon. updateLayout sizes the icon
 * at 40dp with a 30dp glyph and moves the text past it. setData fills the first line from a local
 * name or contact name, the second from the customer reference, and sets the icon.
 */
package app.cells;

import android.content.Context;
import android.util.Pair;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.ewallet.DataValidator;
import app.util.CommonUtils;

import com.ixnenex.octochat.views.ewallet.payment_services.ServiceIconView;

import org.json.JSONObject;

public class PaymentServiceCell extends RecipientCell
{
    public PaymentServiceCell(@NonNull Context context)
    {
        super(context);
    }

    ServiceIconView serviceIcon;

    @Override
    protected void addIconToContainer()
    {
        container.addView(serviceIcon);
    }

    @Override
    protected void initContext(Context context)
    {
        // Must precede super.initContext, whose call to addIconToContainer adds this view to the
        // container.
        serviceIcon = new ServiceIconView(context);
        super.initContext(context);
    }

    @Override
    protected void updateLayout()
    {
        super.updateLayout();

        int iconSize = dpToPx(40);
        int iconMargin = dpToPx(16);

        FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(iconSize, iconSize);
        fllp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        fllp.setMarginStart(iconMargin);
        serviceIcon.setLayoutParams(fllp);
        serviceIcon.setBackgroundSize(iconSize);
        serviceIcon.setIconSize(dpToPx(30));
        fllp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        fllp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        // The text starts after the icon plus a 12dp gap: 40 + 16 + 12 = 68dp.
        fllp.setMarginStart(iconSize + iconMargin + dpToPx(12));
        textContainer.setLayoutParams(fllp);
    }


    @Override
    public void setData(JSONObject data){

        // Stored before the null check, so a null argument clears the cell's data without touching
        // the visible text.
        this.data = data;

        if(data==null)
            return;

        String localName=data.optString("localName");

        // optString gives "" for a missing key, so this branch covers an absent localName too; the
        // contact name is used only when localName is empty.
        if(!localName.isEmpty() )
            firstText.setText(localName);
        else if(data.has("contactname")){

            Pair<String, String> names=DataValidator.getInstance().getContactName(data);

            String fullName = names.first;
            String phoneNumber = names.second;

            firstText.setText(fullName);

        }

        String providerUserName = data.optString("billproviderusername");


        if(data.has("customerreference")){

            String ref = data.optString("customerreference");
            // By default the first part of the parsed reference becomes the second line.
            Pair<String, String> names=DataValidator.getInstance().parseContactName(ref);

            String accNumber = names.first;

            // Provider names are compared case-insensitively; only these four switch the reference
            // to a formatted phone number.
            if (providerUserName.equalsIgnoreCase("airtime.telecom.sp") ||
                    providerUserName.equalsIgnoreCase("etisalat.telecom.sp") ||
                    providerUserName.equalsIgnoreCase("du.prepaid.sp") ||
                    providerUserName.equalsIgnoreCase("du.bill.sp"))
            {
                // Example: ref "0551" loses its first zero to "551", becomes "971551", and is then
                // formatted. A ref already starting with "971" is formatted as is, and any other
                // prefix keeps the parsed value.
                if (ref.startsWith("971"))
                    accNumber = CommonUtils.formatPhoneNumber(ref);
                else if (ref.startsWith("0"))
                {
                    String cleaned = ref.replaceFirst("0", "");
                    accNumber = "971" + cleaned;
                    accNumber = CommonUtils.formatPhoneNumber(accNumber);
                }
            }
            secondText.setText(accNumber);
        }

        // Without an "icon" key the service icon keeps whatever it showed before.
        if(data.has("icon")){
            serviceIcon.setIcon(data.optString("icon"));
        }

    }
}
