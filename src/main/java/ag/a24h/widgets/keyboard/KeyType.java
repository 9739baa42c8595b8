/*
 * Kind of an on-screen key. KeyboardAdapter sizes and draws a key from it (when use_scale is on):
 * CHAR* are letter keys (CHAR Cyrillic, CHAR_ENG Latin), CHAR_WORD* wider keys with a word (layout
 * switch, space, delete), IMAGE* keys that show their drawable (IMAGE and IMAGE3 swap the shift icon
 * with the shift state), NUM* digit keys of the numeric pads (NUM_SMALL for the small pad),
 * NUM_WORD an image key of the numeric pad, and EMPTY / NONE are holes that take no width and no
 * focus.
 */
package ag.a24h.widgets.keyboard;

public enum KeyType {
    CHAR,
    CHAR_ENG,
    CHAR_ENG2,
    CHAR_WORD,
    CHAR_WORD2,
    CHAR_WORD3,
    CHAR_WORD4,
    CHAR_WORD5,
    IMAGE,
    IMAGE2,
    IMAGE3,
    IMAGE4,
    IMAGE5,
    IMAGE6,
    IMAGE7,
    IMAGE8,
    NUM,
    NUM_SMALL,
    NUM_SMALL2,
    NUM_BIG,
    NUM_BIG2,
    NUM_WORD,
    EMPTY,
    NONE
}
