package io.getlime.app.statement.model.rest.response;

import io.getlime.app.statement.model.rest.objects.BankAccount;
import java.util.List;

/**
 * Response with the statement: each linked account with its balance and transactions.
 */
public class GetStatementResponse {

    private List<BankAccount> accounts;

    public List<BankAccount> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<BankAccount> accounts) {
        this.accounts = accounts;
    }

}
