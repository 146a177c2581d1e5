package app.idle;

/**
 * The ids, layout and menu of the page layout screen, backed by the app's own R.
 */
public abstract class R {
    public static final class id {
        public static final int btn_crop = com.lanviza.xbreader.R.id.btn_crop;
        public static final int btn_output = com.lanviza.xbreader.R.id.btn_output;
        public static final int btn_page = com.lanviza.xbreader.R.id.btn_page;
        public static final int cropBottom = com.lanviza.xbreader.R.id.cropBottom;
        public static final int cropRight = com.lanviza.xbreader.R.id.cropRight;
        public static final int cropTop = com.lanviza.xbreader.R.id.cropTop;
        public static final int fab1 = com.lanviza.xbreader.R.id.fab1;
        public static final int fab2 = com.lanviza.xbreader.R.id.fab2;
        public static final int image_view = com.lanviza.xbreader.R.id.image_view;
        public static final int inputAutoCrop = com.lanviza.xbreader.R.id.inputAutoCrop;
        public static final int inputColumnCount = com.lanviza.xbreader.R.id.inputColumnCount;
        public static final int inputColumnGap = com.lanviza.xbreader.R.id.inputColumnGap;
        public static final int inputContinuousScroll = com.lanviza.xbreader.R.id.inputContinuousScroll;
        public static final int inputDegrade = com.lanviza.xbreader.R.id.inputDegrade;
        public static final int inputLineSpacing = com.lanviza.xbreader.R.id.inputLineSpacing;
        public static final int inputLineThickness = com.lanviza.xbreader.R.id.inputLineThickness;
        public static final int inputNightMode = com.lanviza.xbreader.R.id.inputNightMode;
        public static final int inputPadding = com.lanviza.xbreader.R.id.inputPadding;
        public static final int inputPageScale = com.lanviza.xbreader.R.id.inputPageScale;
        public static final int inputPaperRatio = com.lanviza.xbreader.R.id.inputPaperRatio;
        public static final int inputShowHeader = com.lanviza.xbreader.R.id.inputShowHeader;
        public static final int inputStartPage = com.lanviza.xbreader.R.id.inputStartPage;
        public static final int inputTextAlign = com.lanviza.xbreader.R.id.inputTextAlign;
        public static final int inputTextContrast = com.lanviza.xbreader.R.id.inputTextContrast;
        public static final int inputTextScale = com.lanviza.xbreader.R.id.inputTextScale;
        public static final int menu_item_page1 = com.lanviza.xbreader.R.id.menu_item_page1;
        public static final int menu_item_preview = com.lanviza.xbreader.R.id.menu_item_preview;
        public static final int modeActualSize = com.lanviza.xbreader.R.id.modeActualSize;
        public static final int modeButtons = com.lanviza.xbreader.R.id.modeButtons;
        public static final int modeFitHeight = com.lanviza.xbreader.R.id.modeFitHeight;
        public static final int modeFitPage = com.lanviza.xbreader.R.id.modeFitPage;
        public static final int modeFitWidth = com.lanviza.xbreader.R.id.modeFitWidth;
        public static final int pageRadioDouble = com.lanviza.xbreader.R.id.pageRadioDouble;
        public static final int pageRadioSingle = com.lanviza.xbreader.R.id.pageRadioSingle;
        public static final int top0 = com.lanviza.xbreader.R.id.top0;
        public static final int top1 = com.lanviza.xbreader.R.id.top1;
        public static final int top3 = com.lanviza.xbreader.R.id.top3;
    }
    public static final class layout {
        public static final int photo_page = com.lanviza.xbreader.R.layout.photo_page;
    }
    public static final class menu {
        public static final int menu_pdf = com.lanviza.xbreader.R.menu.menu_pdf;
    }
}
