package com.zenvarex.roadqu;

/**
 * 景点印象页(SightImperss)上的一个浮动文字：内容、颜色、字号、位置和字数。
 */
public class MyText {

	private String text;
	private int color;
	private int size;
	private int x;
	private int y;
	// 字数,SightImperss直接读取来估算文字宽度
	int length;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
