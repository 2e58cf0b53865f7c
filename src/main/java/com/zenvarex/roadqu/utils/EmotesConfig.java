/*
 * Maps emoticon tokens, brackets included, to drawable resources in one static table that is
 * filled when the class loads. CN_EMOTES lists the tokens offered for input, and the table holds
 * those plus a few that are only displayed. getBitMapFileID looks a token up in the table, and
 * isEmoteLink recognises a link string built from one of its ids.
 */
package com.zenvarex.roadqu.utils;

import java.util.HashMap;

import com.zenvarex.roadqu.R;

/**
 * Emoticon tokens, written "[name]" in a blog's text, and their pictures.
 */
public class EmotesConfig {

	/**
	 * The tokens of the face panel: CN_EMOTES[i] goes with the button R.id.emote_(i+1).
	 */
	public static final String[] CN_EMOTES = {
		"[哈哈]", "[呵呵]", "[嘻嘻]", "[偷笑]", "[太开心]", "[爱你]", "[亲亲]", "[可爱]",
		"[害羞]", "[鼓掌]", "[赞]", "[good]", "[耶]", "[给力]", "[酷]", "[花心]",
		"[馋嘴]", "[吃惊]", "[汗]", "[困]", "[睡觉]", "[泪]", "[伤心]", "[衰]",
		"[生病]", "[哼]", "[怒]", "[怒骂]", "[鄙视]", "[闭嘴]", "[不要]", "[懒得理你]",
		"[猪头]"
	};

	/**
	 * Keys must match CN_EMOTES exactly, brackets and all. A panel token missing here would be
	 * shown as plain text wherever text is displayed with getBitMapFileID.
	 */
	private static final HashMap<String, Integer> EMOTES = new HashMap<String, Integer>();
	static {
		EMOTES.put("[哈哈]", R.drawable.haha_thumb);
		EMOTES.put("[呵呵]", R.drawable.hehe_thumb);
		EMOTES.put("[嘻嘻]", R.drawable.xixi_thumb);
		EMOTES.put("[偷笑]", R.drawable.touxiao_thumb);
		EMOTES.put("[太开心]", R.drawable.taikaixin_thumb);
		EMOTES.put("[爱你]", R.drawable.aini_thumb);
		EMOTES.put("[亲亲]", R.drawable.qinqin_thumb);
		EMOTES.put("[可爱]", R.drawable.keai_thumb);
		EMOTES.put("[害羞]", R.drawable.haixiu_thumb);
		EMOTES.put("[鼓掌]", R.drawable.guzhang_thumb);
		EMOTES.put("[赞]", R.drawable.zan_thumb);
		EMOTES.put("[good]", R.drawable.good_thumb);
		EMOTES.put("[耶]", R.drawable.ye_thumb);
		EMOTES.put("[给力]", R.drawable.geili_thumb);
		EMOTES.put("[酷]", R.drawable.ku_thumb);
		EMOTES.put("[花心]", R.drawable.huaxin_thumb);
		EMOTES.put("[馋嘴]", R.drawable.chanzui_thumb);
		EMOTES.put("[吃惊]", R.drawable.chijing_thumb);
		EMOTES.put("[汗]", R.drawable.han_thumb);
		EMOTES.put("[困]", R.drawable.kun_thumb);
		EMOTES.put("[睡觉]", R.drawable.shuijue_thumb);
		EMOTES.put("[泪]", R.drawable.lei_thumb);
		EMOTES.put("[伤心]", R.drawable.shangxin_thumb);
		EMOTES.put("[衰]", R.drawable.shuai_thumb);
		EMOTES.put("[生病]", R.drawable.shengbing_thumb);
		EMOTES.put("[哼]", R.drawable.heng_thumb);
		EMOTES.put("[怒]", R.drawable.nu_thumb);
		EMOTES.put("[怒骂]", R.drawable.numa_thumb);
		EMOTES.put("[鄙视]", R.drawable.bishi_thumb);
		EMOTES.put("[闭嘴]", R.drawable.bizui_thumb);
		EMOTES.put("[不要]", R.drawable.buyao_thumb);
		EMOTES.put("[懒得理你]", R.drawable.landelini_thumb);
		EMOTES.put("[猪头]", R.drawable.zhutou_thumb);
		//以下不在表情面板上，只用于显示
		EMOTES.put("[神马]", R.drawable.shenma_thumb);
		EMOTES.put("[心]", R.drawable.xin_thumb);
		EMOTES.put("[礼物]", R.drawable.liwu_thumb);
		EMOTES.put("[蛋糕]", R.drawable.dangao_thumb);
		EMOTES.put("[咖啡]", R.drawable.kafei_thumb);
		EMOTES.put("[钱]", R.drawable.qian_thumb);
		EMOTES.put("[绿丝带]", R.drawable.lvsidai_thumb);
	}

	/**
	 * The drawable id of a token such as "[哈哈]", brackets included, or -1 for an unknown one.
	 */
	public static int getBitMapFileID(String token) {
		Integer id = EMOTES.get(token);
		// An unknown token gives -1, and so does a null token, since HashMap accepts a null key
		// and finds nothing for it.
		return id == null ? -1 : id;
	}

	/**
	 * Whether href is the "image:<id>:<id>" link that the text views write for a known token.
	 */
	public static boolean isEmoteLink(String href) {
		// Both parts must be the same known id: for id 7 only "image:7:7" matches, while
		// "image:7:8" or an id missing from the table gives false. Each call scans every value,
		// and href must not be null.
		for (int id : EMOTES.values()) {
			if (href.equals("image:" + id + ":" + id)) {
				return true;
			}
		}
		return false;
	}
}
