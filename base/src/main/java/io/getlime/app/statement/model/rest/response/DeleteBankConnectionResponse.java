package io.getlime.app.statement.model.rest.response;

import java.util.List;

/**
 * Response with the bank and the account numbers unlinked from a session.
 */
public class DeleteBankConnectionResponse {

    private String bic;
    private List<String> accountNumbers;

    public String getBic() {
        return bic;
    }

    public void setBic(String bic) {
        this.bic = bic;
    }

    public List<String> getAccountNumbers() {
        return accountNumbers;
    }

    public void setAccountNumbers(List<String> accountNumbers) {
        this.accountNumbers = accountNumbers;
    }

}
