package app.alert;

/** One recent bank SMS credit, kept to fill a payment-app candidate's missing UTR and payer. */
public final class PaymentDetail {
    public final long amountPaise;
    public final String utr;
    public final String payerName;
    public final long receivedAt;

    public PaymentDetail(long amountPaise, String utr, String payerName, long receivedAt) {
        this.amountPaise = amountPaise;
        this.utr = utr;
        this.payerName = payerName;
        this.receivedAt = receivedAt;
    }
}
