/*
 * Plain bean for one account transaction: a Joda DateTime for when it happened, a BigDecimal
 * amount that keeps its scale, and a free-text description. Nothing is checked, so each field may
 * be null until set.
 */
package io.getlime.app.statement.model.rest.objects;

import java.math.BigDecimal;

import org.joda.time.DateTime;

/**
 * Transaction of a bank account.
 */
public class Transaction {

    private DateTime date;
    private BigDecimal amount;
    private String description;

    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
