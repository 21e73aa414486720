package io.getlime.app.statement.model.rest.response;

import io.getlime.app.statement.model.rest.objects.BankAccount;
import java.util.List;

/**
 * Response with the accounts linked to a session, each with its bic and number.
 */
public class GetLinkedAccountListResponse {

    private List<BankAccount> accounts;

    public List<BankAccount> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<BankAccount> accounts) {
        this.accounts = accounts;
    }

}
