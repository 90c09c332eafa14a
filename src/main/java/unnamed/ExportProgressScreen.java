/*
 * Progress screen for the export, with a title, an "n/total" count, a gauge and a status line
 * naming the current chat. ExportWorker calls setStatus before each chat and increment after it.
 */
package unnamed;

final class ExportProgressScreen extends Screen {
    private Screen parent;
    private int total;
    private int done;
    private ProgressGauge gauge;
    private LinkTextItem countLabel;
    private LinkTextItem statusLabel;
    private final int labelX;
    private final int labelY;
    private final ChatExportScreen owner;

    public ExportProgressScreen(ChatExportScreen owner, Screen parent, int total) {
        this.owner = owner;
        this.labelX = 10;
        this.labelY = 70;
        this.parent = parent;
        this.total = total;
        this.done = 0;
        Container panel = new Container(8L, true);
        this.addComponent(panel);
        TitleBar title = new TitleBar(LangResources.getString(742));
        panel.add(title);
        this.countLabel = new LinkTextItem(this.formatCount());
        this.countLabel.setMargins(70, 10, 0, 10);
        panel.add(this.countLabel);
        this.gauge = new ProgressGauge(total, 0);
        this.gauge.setMargins(7, 10, 7, 10);
        panel.add(this.gauge);
        this.statusLabel = new LinkTextItem("");
        this.statusLabel.setMargins(1, 10, 1, 10);
        this.statusLabel.setFont(TextUtils2.smallPlainFont);
        panel.add(this.statusLabel);
    }

    public final void increment() {
        // done is incremented before it is passed to the gauge, so the gauge shows chats finished.
        this.gauge.setValue(++this.done);
        this.countLabel.setText(this.formatCount());
        this.requestLayout();
    }

    public final void setStatus(String name) {
        this.statusLabel.setText(name);
        this.requestLayout();
    }

    /**
     * Shows the chat in progress, counted from 1 and capped at total. For example, total 3 and
     * done 0 give "1/3", and done 3 gives "3/3"; total 0 gives "0/0".
     */
    private String formatCount() {
        int current = Math.min(this.done + 1, this.total);
        return new StringBuffer().append(current).append("/").append(this.total).toString();
    }
}
