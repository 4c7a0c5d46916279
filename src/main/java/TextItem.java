/**
 * One item of a text box: a sprite followed by a line of text, both centred on the taller of
 * the two (see GameCanvas.addTextItem and drawTextBox).
 */
public final class TextItem
{
    public TextItem(short spriteId, String text)
    {
        this.spriteId = spriteId;
        this.text = text;
    }

    short spriteId;
    String text;
}
