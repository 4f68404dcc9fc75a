package contract;

import androidx.activity.result.contract.ActivityResultContracts;

/** Picks several images: the input is the MIME type ("image/*"), the result their Uris. */
public class PickImagesContract extends ActivityResultContracts.GetMultipleContents {
}
