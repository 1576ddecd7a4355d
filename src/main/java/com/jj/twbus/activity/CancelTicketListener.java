/*
 * Acts as the confirm-dialog callback for one stored booking and starts its cancellation once the
 * user confirms. onConfirmed builds a cancel order from the stored booking and copies in data the
 * dialog collected. It then installs a brand-specific client on the activity with a result
 * listener, starts the request and shows the shared progress dialog. BusTypeKingBus uses
 * CloudManager with DeleteResultListener, and every other brand uses CancelTicketClient with
 * CancelResultListener. Those listeners read this object's activity and brand fields, so the
 * fields must stay set for as long as the request runs.
 */
package com.jj.twbus.activity;

import com.jj.twbus.R;

import ticket.booking.CancelTicketClient;
import ticket.booking.CloudManager;
import ticket.booking.BookingStatus;

import app.bus.ticket.BookingInfo;
import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;

import callback.CancelTicketCallback;

class CancelTicketListener implements CancelTicketCallback
{
    final RecordViewActivityV2 activity;
    final BookingInfo booking;
    final BusBrand brand;

    CancelTicketListener(RecordViewActivityV2 recordActivity, BookingInfo bookingInfo, BusBrand busBrand)
    {
        activity = recordActivity;
        booking = bookingInfo;
        brand = busBrand;
    }

    public void onBookerInfoClick()
    {
    }

    public void onCancelRequested(BookingInfo record, BusBrand brand)
    {
    }

    public void onConfirmed(BookingOrder order)
    {
        // The stored booking supplies the booker details, fare, order id and, for BusTypeUBus, the
        // seats. The order argument only contributes formData or photo below.
        BookingOrder orderToCancel = RecordViewActivityV2.createOrderForCancel(activity, booking, brand);
        if (brand == BusBrand.BusTypeKingBus) {
            // dismiss is only called when the dialog exists, isVisible() holds and the activity is not
            // finishing.
            if ((this.activity.cancelDialog != null) && this.activity.cancelDialog.isVisible() && !this.activity.isFinishing()) {
                this.activity.cancelDialog.dismiss();
            }
            // A booking whose isConfirmed() is true is not sent for cancellation. The error dialog
            // is shown as if the ticket did not exist, and that dialog's TicketNoneExist handling
            // removes the record.
            if (booking.isConfirmed()) {
                if (null != RecordViewActivityV2.getProgressDialog(this.activity))
                    if (RecordViewActivityV2.getProgressDialog(this.activity).isShowing())
                        if (!this.activity.isFinishing()) {
                            RecordViewActivityV2.getProgressDialog(this.activity).dismiss();
                        }
                RecordViewActivityV2.handleCancelFailure(activity, BookingStatus.CloudManagerStatusTicketNoneExist, orderToCancel,
                        brand);
                return;
            }
            orderToCancel.formData = order.formData;
            // The controller is stored on the activity before its listener is attached, so the
            // activity and the result listeners reach the same instance through the static
            // accessors.
            RecordViewActivityV2.setKingBusController(this.activity, CloudManager.getInstance(this.activity.getApplicationContext()));
            RecordViewActivityV2.getKingBusController(this.activity).listener = new DeleteResultListener(this, orderToCancel);
            RecordViewActivityV2.getKingBusController(this.activity).beginCancelFlow(orderToCancel);
            RecordViewActivityV2.getProgressDialog(this.activity).setMessage(this.activity.getString(R.string.loading));
            // The loading message is set in every case, but the dialog is shown only while the
            // activity is started and not finishing.
            if (!this.activity.isFinishing() && this.activity.started) {
                RecordViewActivityV2.getProgressDialog(this.activity).show();
            }
        } else {
            // Unlike the BusTypeKingBus branch, this calls dismiss with no null, isVisible() or finishing
            // check.
            this.activity.cancelDialog.dismiss();
            RecordViewActivityV2.setUBusController(this.activity, CancelTicketClient.getInstance(this.activity.getApplicationContext()));
            orderToCancel.photo = order.photo;
            RecordViewActivityV2.getUBusController(this.activity).listener = new CancelResultListener(this, orderToCancel);
            RecordViewActivityV2.getUBusController(this.activity).openBookingPage(this.activity.getApplicationContext(), orderToCancel);
            RecordViewActivityV2.getProgressDialog(this.activity).setMessage(this.activity.getString(R.string.loading));
            if (!this.activity.isFinishing() && this.activity.started) {
                RecordViewActivityV2.getProgressDialog(this.activity).show();
            }
        }
    }

    public void onRouteLocationClick()
    {
    }
}
