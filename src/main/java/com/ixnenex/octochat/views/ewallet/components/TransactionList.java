/*
 * Shows e-wallet transactions as a vertical RecyclerView of TransactionCell rows, fed from a
 * JSONArray through the inner adapter. A tap on a row picks a detail path from the row's JSON. An
 * interop transfer is looked up first by financial transaction id and then by provider reference
 * number. An IMT row is looked up directly by provider reference number. Both lookups end in a
 * RemittanceDetailView. Every other row goes to the payment view router. A loader popup covers
 * each network lookup and is hidden on error or before the receipt is validated. A theme change
 * rebuilds the adapter around the rows it already holds.
 */
package com.ixnenex.octochat.views.ewallet.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cells.TransactionCell;
import app.ewallet.DataValidator;
import app.image.RequestHandle;
import app.listener.JsonObjectListener;
import app.payments.EWalletTransactionDetailView;
import app.touch.RecyclerTouchListener;

import com.ixnenex.model.Message;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.ewallet.PaymentViewsRouter;
import com.ixnenex.octochat.views.ewallet.remittance.RemittanceDetailView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionList extends BaseView {
    private static final String TAG = TransactionList.class.getSimpleName();

    protected RecyclerView recyclerView;
    protected TransactionAdapter adapter;
    /**
     * Handle of the latest remittance-status request; the first step of an interop lookup clears
     * it when its response arrives.
     */
    protected RequestHandle pendingRequest;

    public enum CellType {
        NORMAL_TRANSACTION,
        IMT
    }


    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        recyclerView = new RecyclerView(context);
        LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(verticalLayoutManager);

        // resetAdapter sets the adapter on recyclerView, so it must run after the RecyclerView is
        // created and before it is added.
        resetAdapter();
        addView(recyclerView);

        // Routes each tap by the tapped cell's JSON. transfertype INTEROP_TRANSFER is checked
        // before transactionType IMT, so a row carrying both takes the interop path. optString
        // returns an empty string for a missing key, so missing fields fall through to the next
        // case. A cell with null data goes to the router branch.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                TransactionCell transactionCell = (TransactionCell) view;
                if (transactionCell != null) {
                    JSONObject data = transactionCell.getData();
                    if (data != null && data.optString("transfertype").equalsIgnoreCase("INTEROP_TRANSFER")) {
                        String transactionId = data.optString("financialtransactionid");
                        lookupTransaction(transactionId);
                    } else if (data != null && data.optString("transactionType").equalsIgnoreCase("IMT")) {
                        String providerReferenceNumber = data.optString("providerReferenceNumber");
                        lookupImtTransaction(data, providerReferenceNumber);
                    }else{
                        // The router builds a detail view from the whole cell; a null result means
                        // there is no view for this row, and the tap does nothing.
                        EWalletTransactionDetailView detailView = PaymentViewsRouter.getInstance().createPaymentView(getContext(), transactionCell);
                        if (detailView != null) {
                            ChatActionController.getInstance().pushView(detailView, true);
                        }
                    }

                }

            }
            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        applyLayoutParams();
    }

    /**
     * First step of the interop lookup. It asks for remittance status by financial transaction id,
     * then pulls the provider reference number out of the response and passes it to
     * lookupImtTransaction for the second request.
     */
    protected void lookupTransaction(String financeiralTransId) {
        LoaderPopupView.DismissCallback lookupWaitMessage = null;
        int timeout = 30000;

        LoaderPopupView.getInstance().showInPopupQueue(lookupWaitMessage, timeout);
        // The financial transaction id goes in the first argument with null in the second;
        // lookupImtTransaction passes them the other way round.
        pendingRequest = ServiceManager.getInstance().messageManager.getRemittanceStatus(financeiralTransId, null, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject response) {
                pendingRequest = null;
                // The response is handled on the main thread because the handling shows popups and
                // pushes views.
                postToMainThread(() -> startTransactionLookup(response));
            }

            private void startTransactionLookup(JSONObject responseObj) {
                DataValidator.ErrorListener errorListener = new DataValidator.ErrorListener() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        LoaderPopupView.getInstance().hide();
                        ChatActionController.getInstance().showInfoMessage(localize("unable_to_get_ir_status"));
                    }
                };

                JsonObjectListener jsonObjectListener = new JsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject respDetailsObj) {
                        String providerReferenceNumber = null;
                        JSONObject data = null;
                        // Reads transactionList.transaction[0] and its providerReferenceNumber. If
                        // any level is missing, data and the reference stay null, and
                        // lookupImtTransaction reports the failure without a second request.
                        if(respDetailsObj != null) {
                            JSONObject transactionList = respDetailsObj.optJSONObject("transactionList");
                            if(transactionList != null){
                                JSONArray transaction = transactionList.optJSONArray("transaction");
                                if(transaction != null && transaction.length() > 0){
                                    data = transaction.optJSONObject(0);
                                    if(data != null){
                                        providerReferenceNumber = data.optString("providerReferenceNumber");
                                    }
                                }
                            }
                        }
                        lookupImtTransaction(data, providerReferenceNumber);
                    }
                };

                DataValidator validator = DataValidator.getInstance();
                // DataValidator gets both listeners. On failure, errorListener hides the loader
                // and shows the unable_to_get_ir_status message.
                validator.processResponseWithErrorAndSilent(responseObj, null, null, jsonObjectListener, errorListener, true);
            }
        });
    }


    /**
     * Fetches remittance status by provider reference number. It then pushes a
     * RemittanceDetailView that combines data, the row from the list or from the first lookup,
     * with the status response. It is called directly for IMT rows and as the second step of
     * lookupTransaction.
     */
    protected void lookupImtTransaction(JSONObject data, String id) {
        // A null or empty id, for example when the row had no providerReferenceNumber, skips the
        // request and goes to the error branch below.
        if(id != null && !id.isEmpty()){
            LoaderPopupView.getInstance().showInPopupQueue(null, 30000);
            pendingRequest = ServiceManager.getInstance().messageManager.getRemittanceStatus(null, id, new JsonObjectListener() {
                @Override
                public void onJsonObject(JSONObject jsonObject) {
                    postToMainThread(() -> showImtReceipt(jsonObject, data));
                }

                private void showImtReceipt(JSONObject responseObj, JSONObject data) {
                    // The loader is hidden before validation, so it is gone whether the receipt is
                    // shown or not.
                    LoaderPopupView.getInstance().hide();
                    JsonObjectListener jsonObjectListener = new JsonObjectListener() {
                        @Override
                        public void onJsonObject(JSONObject appData) {
                            // A null validated response pushes no view; the loader is already
                            // hidden above.
                            if (appData != null) {
                                RemittanceDetailView view = new RemittanceDetailView(getContext());
                                view.setData(data);
                                view.setStatusData(appData);
                                ChatActionController.getInstance().pushView(view, true);
                            }
                        }
                    };

                    DataValidator.ErrorListener errorListener = new DataValidator.ErrorListener() {
                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            LoaderPopupView.getInstance().hide();
                            ChatActionController.getInstance().showInfoMessage(localize("unable_to_get_ir_status"));
                        }
                    };

                    DataValidator.getInstance().processResponseWithErrorAndSilent(responseObj, null, null, jsonObjectListener, errorListener, true);
                }
            });
        } else{
            // Also hides any loader left open by the first interop step when it found no reference
            // number.
            LoaderPopupView.getInstance().hide();
            ChatActionController.getInstance().showInfoMessage(localize("unable_to_get_ir_status"));
        }
    }


    protected void applyLayoutParams() {
        // Full width, with height wrapping the rows.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        recyclerView.setLayoutParams(params);
    }

    /**
     * Replaces the whole array and rebinds every visible row through notifyDataSetChanged.
     */
    public void updateTransactions(JSONArray data, int count) {
        adapter.transactions = data;
        adapter.notifyDataSetChanged();
    }

    protected void resetAdapter() {
        this.adapter = new TransactionAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Has a single view type: every row is a TransactionCell bound to one JSONObject of
     * transactions.
     */
    public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {
        public JSONArray transactions;
        public List<Message> messages;

        @NonNull
        @Override
        public TransactionAdapter.TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View messageView;
            messageView = new TransactionCell(getContext());
            return new TransactionAdapter.TransactionViewHolder(messageView);
        }

        @Override
        public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
            // With no array set, getItemCount is 0, so this guard only matters for a bind already
            // in flight.
            if (transactions != null) {
                JSONObject transaction = transactions.optJSONObject(position);
                holder.transactionCell.setData(transaction);
                // The last row hides its separator; for three transactions, that is position 2.
                if (position == transactions.length() - 1) {
                    holder.transactionCell.hideSeparator();
                }
           }
        }

        @Override
        public int getItemCount() {
            return transactions == null ? 0 : transactions.length();
        }

        public class TransactionViewHolder extends RecyclerView.ViewHolder {
            protected TransactionCell transactionCell;

            public TransactionViewHolder(View itemView) {
                super(itemView);
                    // The cast holds because onCreateViewHolder only creates TransactionCell
                    // views.
                    transactionCell = (TransactionCell) itemView;
            }
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        reloadLists();
    }

    public void setMessagesList(List<Message> group){
        this.adapter.messages = group;
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Keeps the current data, installs a fresh adapter and sets the data again. The new adapter
     * makes the RecyclerView build new cells for the new theme instead of rebinding the old ones.
     * Transactions and messages are each restored through their own setter.
     */
    private void reloadLists(){
        if (adapter != null) {
            if(adapter.transactions != null){
                JSONArray items = adapter.transactions;
                resetAdapter();
                setTransactionList(items);
            }
            if(adapter.messages != null){
                List<Message> messages = adapter.messages;
                resetAdapter();
                setMessagesList(messages);
            }
        }
    }

    public TransactionList(@NonNull Context context) {
        super(context);
    }

    public void addScrollListener(RecyclerView.OnScrollListener listener) {
        recyclerView.addOnScrollListener(listener);
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        recyclerView.setNestedScrollingEnabled(scrollingEnabled);
    }

    /**
     * Returns the adapter's live array, not a copy.
     */
    public JSONArray getTransactionList() {
        return adapter.transactions;
    }

    public void setTransactionList(JSONArray items) {
        // Passes -1 as the count.
        updateTransactions(items, -1);
    }

}
