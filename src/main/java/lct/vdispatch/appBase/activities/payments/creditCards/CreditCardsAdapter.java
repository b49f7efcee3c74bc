/*
 * Backs the credit card ListView with a live Realm query of the current user's cards and draws
 * each card as a swipeable row with a brand icon, last four digits, expiry and a delete button.
 * generateView inflates a row once and stores a ViewHolder in its tag. fillValues fetches that
 * holder and rebinds it to the card at the position, which also points the holder's
 * DeleteOnClickListener at that card. Deleting asks for confirmation, then removes the card by
 * objectId in a transaction on the default Realm.
 */
package lct.vdispatch.appBase.activities.payments.creditCards;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Locale;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.payments.creditCards.editor.CreditCardEditorActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.commonAdapters.RealmSwipeBaseAdapter;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.utils.DialogUtils;

class CreditCardsAdapter extends RealmSwipeBaseAdapter<CreditCard> {
    static CreditCardsAdapter createAdapter(Context context, Realm realm) {
        // Only cards whose userId equals the current user's id are listed; findAll returns a live
        // RealmResults rather than a copied list.
        RealmResults<CreditCard> realmResults = realm.where(CreditCard.class)
            .equalTo("userId", UserService.getInstance().getCurrentUser().id)
            .findAll();
        return new CreditCardsAdapter(context, realmResults);
    }

    private CreditCardsAdapter(@NonNull Context context, @Nullable OrderedRealmCollection<CreditCard> data) {
        super(context, data);
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe container id, whatever its position.
        return R.id.swipeLayout;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        // Inflating against the parent with attachToRoot false applies the parent's layout params
        // without adding the row; the holder goes in the tag so fillValues can reuse it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_credit_card_details, parent, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    public void fillValues(int position, View convertView) {
        // Rows are recycled, so this runs on each display of a row and overwrites everything the
        // previous card set.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.populate(getItem(position));
    }

    private class ViewHolder {
        private ImageView mImgCardType;
        private TextView mTvCardNumber;
        private TextView mTvCardExpire;
        private Button mBtnDelete;
        private DeleteOnClickListener mDeleteOnClickListener;

        ViewHolder(View view) {
            mImgCardType = (ImageView) view.findViewById(R.id.imgCardType);
            mTvCardNumber = (TextView) view.findViewById(R.id.tvCardNumber);
            mTvCardExpire = (TextView) view.findViewById(R.id.tvCardExpire);
            mBtnDelete = (Button) view.findViewById(R.id.btnDelete);

            // One listener per row, made once; populate swaps its card, so a recycled row's button
            // deletes the card it currently shows.
            mDeleteOnClickListener = new DeleteOnClickListener();

            mBtnDelete.setOnClickListener(mDeleteOnClickListener);
        }


        void populate(CreditCard creditCard) {
            // A null brand or one not matched below, including Unknown, leaves res at 0, and
            // setImageResource(0) shows no icon rather than the previous card's.
            int res = 0;
            if (creditCard.getBrand() != null) {
                switch (creditCard.getBrand()) {
                    case "American Express":
                        res = R.drawable.card_brand_amex;
                        break;
                    case "Discover":
                        res = R.drawable.card_brand_discover;
                        break;
                    case "JCB":
                        res = R.drawable.card_brand_jcb;
                        break;
                    case "Diners Club":
                        res = R.drawable.card_brand_diners_club;
                        break;
                    case "Visa":
                        res = R.drawable.card_brand_visa;
                        break;
                    case "MasterCard":
                        res = R.drawable.card_brand_mastercard;
                        break;
                    case "Unknown":
                    default:
                        break;
                }
            }

            mImgCardType.setImageResource(res);

            mTvCardNumber.setText(creditCard.getLast4());
            // Month and year print without zero padding, e.g. month 3 gives 3 rather than 03.
            mTvCardExpire.setText(String.format(Locale.getDefault(), "%d/%d", creditCard.getExpMonth(), creditCard.getExpYear()));

            mDeleteOnClickListener.setCreditCard(creditCard);
        }
    }

    private static class DeleteOnClickListener implements View.OnClickListener {
        private CreditCard mCreditCard;

        @Override
        public void onClick(final View view) {
            if (mCreditCard != null) {
                // The id is captured at tap time, so the confirmed delete removes this card even
                // if the row is rebound while the dialog is open.
                final long objectID = mCreditCard.getObjectId();

                new AlertDialog.Builder(view.getContext())
                    .setMessage("Are you sure you want to remove the card?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (mCreditCard != null) {
                                // The delete uses its own default Realm instance, so the card is
                                // looked up again there by objectId; the finally block closes that
                                // instance on success and on failure.
                                Realm realm = Realm.getDefaultInstance();

                                try {
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            CreditCard creditCard = realm.where(CreditCard.class)
                                                    .equalTo("objectId", objectID)
                                                    .findFirst();

                                            // A card that is already gone makes the transaction a
                                            // no-op.
                                            if (creditCard != null) {
                                                creditCard.deleteFromRealm();
                                            }
                                        }
                                    });
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    // The dialog was built by AlertDialog.Builder, so the cast
                                    // holds and supplies a Context for the error dialog.
                                    DialogUtils.showErrorUnknown(((AlertDialog) dialogInterface).getContext());
                                } finally {
                                    realm.close();
                                }
                            }
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
            }
        }

        public void setCreditCard(CreditCard creditCard) {
            mCreditCard = creditCard;
        }
    }

    private static class EditOnClickListener implements View.OnClickListener {

        private CreditCard mCreditCard;

        public void setCreditCard(CreditCard creditCard) {
            mCreditCard = creditCard;
        }

        @Override
        public void onClick(View view) {
            if (mCreditCard != null) {
                Context context = view.getContext();
                Intent intent = CreditCardEditorActivity.createEditIntent(context, mCreditCard);
                context.startActivity(intent);
            }

        }
    }
}
