/*
 * A serializable payment choice made of a display name, a description and an optional key/value
 * map. createCreditCard copies the card's fields into the map under the CreditCardData keys.
 * createCash sets only a name and description, so its data map stays null.
 */
package lct.vdispatch.appBase.models;

import java.io.Serializable;
import java.util.HashMap;

import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.utils.Const;

public class PaymentMethodInfo implements Serializable
{
    /**
     * Key names for the entries that createCreditCard puts into the data map.
     */
    public interface CreditCardData
    {
        String OBJECT_ID = "object_ID";
        String CARD_LAST4 = "card_last_4";
        String CUSTOMER_TOKEN = "customer_token";
        String BRAND = "brand";
        String EXP_YEAR = "exp_year";
        String EXP_MONTH = "exp_month";
        String PAYMENT_METHOD = "payment_method";
    }

    public String name;
    public String description;
    /**
     * Null for cash, so readers must check for null before looking up card keys.
     */
    public HashMap<String, Object> data;

    public static PaymentMethodInfo createCreditCard(CreditCard card)
    {
        HashMap<String, Object> data = new HashMap<>();
        data.put(CreditCardData.OBJECT_ID, card.getObjectId());
        data.put(CreditCardData.CARD_LAST4, card.getLast4());
        data.put(CreditCardData.EXP_YEAR, card.getExpYear());
        data.put(CreditCardData.EXP_MONTH, card.getExpMonth());
        data.put(CreditCardData.BRAND, card.getBrand());
        data.put(CreditCardData.CUSTOMER_TOKEN, card.getCustomerToken());
        data.put(CreditCardData.PAYMENT_METHOD, card.getPaymentMethod());

        PaymentMethodInfo info = new PaymentMethodInfo();
        // The name is the card's payment method string, which is also stored under PAYMENT_METHOD
        // in data.
        info.name = card.getPaymentMethod();
        info.description = CreditCard.getCreditCardNumberDescription(card);
        info.data = data;

        return info;
    }

    public static PaymentMethodInfo createCash()
    {
        PaymentMethodInfo info = new PaymentMethodInfo();
        info.name = Const.PAYMENT_METHOD_CASH;
        info.description = "Cash";
        return info;
    }

} // class
