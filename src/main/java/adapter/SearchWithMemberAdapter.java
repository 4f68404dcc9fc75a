package adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.entity.GlobalMessage;
import com.chat.base.ui.components.AvatarView;
import com.galbedex.app.R;

/**
 * One member's messages: the member's avatar and name over each message's text. (The avatar
 * comes by the member's uid; avatarKey is not read.)
 */
public class SearchWithMemberAdapter extends BaseQuickAdapter<GlobalMessage, BaseViewHolder> {
    private final String name;

    public SearchWithMemberAdapter(String name, String avatarKey) {
        super(R.layout.search_member_item);
        this.name = name;
    }

    @Override
    protected void convert(BaseViewHolder holder, GlobalMessage item) {
        ((AvatarView) holder.getView(R.id.avatarView)).showAvatarById(item.from_uid, (byte) 1);
        holder.setText(R.id.nameTextView, name);
        holder.setText(R.id.search_content, item.payload == null ? "" : item.payload.getString("content"));
    }
}
