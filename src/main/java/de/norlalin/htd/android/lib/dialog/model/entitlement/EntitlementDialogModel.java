/*
 * Builds the dialog that explains an entitlement's state from one presentation hint string. The
 * constructor hands DialogModel a builder filled by the nested factory. The title is always
 * R.string.title_Informations. The message and both button labels are each picked by a separate
 * switch on the same hint, so a hint's three choices must be kept in step. Hints that no switch
 * matches get OK, Cancel and an empty message.
 */
package de.norlalin.htd.android.lib.dialog.model.entitlement;

import android.content.Context;
import android.support.annotation.StringRes;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;
import de.norlalin.htd.android.lib.util.StringUtils;

/**
 * Dieses Model ist für den Dialog, welcher die Entitlements beschreibt.
 */

public final class EntitlementDialogModel extends DialogModel
{
	public EntitlementDialogModel(Context ctx, String presHint)
	{
		super(EntitlementDialogFactory.create(ctx, presHint));
	}

	public static final class EntitlementDialogFactory
	{
		/**
		 * Each call returns a new builder. presHint must not be null, because a Java switch on a
		 * null String throws NullPointerException.
		 */
		static DialogModel.DialogModelBuilder create(Context ctx, String presHint)
		{
			DialogModel.DialogModelBuilder dialogModelBuilder = new DialogModel.DialogModelBuilder()
					.withTitleRes(R.string.title_Informations)
					.withMessage(getMessage(ctx, presHint))
					.withPositiveButtonRes(getPositiveLabel(presHint))
					.withNegativeButtonRes(getNegativeLabel(presHint));

			return dialogModelBuilder;
		}

		@StringRes
		private static int getPositiveLabel(String presHint)
		{
			// For example, "REJECTED" gets R.string.ent_upload_again here, falls through to
			// android cancel in getNegativeLabel and gets R.string.ent_rejected as its message.
			// "AWAITING" gets OK, Cancel and R.string.ent_not_valid_yet.
			switch (presHint)
			{
				case "EXPIRED":
				case "REJECTED":
				{
					return R.string.ent_upload_again;
				}
				case "EXPIRING":
				case "EXPIRINGANDINCHECK":
				{
					return R.string.btn_lbl_to_ticket_purchase;
				}
			}
			return android.R.string.ok;
		}

		@StringRes
		private static int getNegativeLabel(String presHint)
		{
			switch (presHint)
			{
				case "EXPIRING":
				{
					return R.string.ent_upload_title;
				}
				case "EXPIRINGANDINCHECK":
				case "INCHECK":
				{
					return R.string.ent_delete;
				}
			}
			return android.R.string.cancel;
		}

		private static String getMessage(Context ctx, String presHint)
		{
			switch (presHint)
			{
				case "EXPIRED":
				{
					return ctx.getString(R.string.ent_expired);
				}
				case "REJECTED":
				{
					return ctx.getString(R.string.ent_rejected);
				}
				case "EXPIRING":
				{
					return ctx.getString(R.string.ent_expiring);
				}
				case "INCHECK":
				case "EXPIRINGANDINCHECK":
				{
					String validation = StringUtils.getFileName();

					return ctx.getString(R.string.ent_being_checked, validation);
				}
				case "AWAITING":
				{
					return ctx.getString(R.string.ent_not_valid_yet);
				}
			}
			return "";
		}

	}
}
