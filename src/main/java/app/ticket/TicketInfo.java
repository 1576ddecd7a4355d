/*
 * Mutable holder of a ticket's amount, index and labels, read and written only through getters and
 * setters; the labels array reference is stored and returned as given.
 */
package app.ticket;

public class TicketInfo {

    private int amount;
    private int index;
    private String[] labels;

    public int getAmount() {
        return amount;
    }

    public int getIndex() {
        return index;
    }

    public String[] getLabels() {
        return labels;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }

}
