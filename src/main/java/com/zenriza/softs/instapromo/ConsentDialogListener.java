package com.zenriza.softs.instapromo;

import android.content.DialogInterface;

/**
 * The answer to the "Should we send a message to ...?" dialog shown before Android M: Yes sends
 * through the sender, No sends nothing.
 */
final class ConsentDialogListener implements DialogInterface.OnClickListener {
    private MessageSender sender;
    private String name, number;
    private int index;

    ConsentDialogListener(MessageSender sender, String name, String number, int index) {
        this.sender = sender;
        this.name = name;
        this.number = number;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button sends, and false tells sendMessage to post the status itself.
        // Any other button only closes the dialog.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            sender.sendMessage(number, name, index, false);
        }
        dialog.dismiss();
    }
}
