package com.galbedex.wallet;

import com.chat.base.net.entity.DirectFileAccess;

/** A time-limited URL of a payment method's QR code: the file access shape. */
class WalletAccessURL extends DirectFileAccess {
}
