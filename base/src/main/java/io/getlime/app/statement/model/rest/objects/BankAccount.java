/*
 * Plain mutable bean for one linked account: the bank's bic, the account number, a BigDecimal
 * balance that keeps its exact digits and scale, and the account's transactions. Nothing is
 * checked, so any field may stay null until set.
 */
package io.getlime.app.statement.model.rest.objects;

import java.math.BigDecimal;
import java.util.List;

/**
 * Bank account linked to a session.
 */
public class BankAccount {

    private String bic;
    private String number;
    private BigDecimal balance;
    private List<Transaction> transactions;

    public String getBic() {
        return bic;
    }

    public void setBic(String bic) {
        this.bic = bic;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public List<Transaction> getTransactions() {
        return transactions;
    }

    /**
     * The given list is stored as it is, not copied, so later changes to it show through this
     * account.
     */
    public void setTransactions(List<Transaction> transactions) {
        this.transactions = transactions;
    }

}
