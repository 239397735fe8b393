/*
 * Drives an internal-frame activity log with two tabs: a Live tab that loads the last hour of
 * activity and grows as update notifications arrive, and a Search tab that pages through activity
 * between two picked dates. Records come from the remote server through multiRequest calls whose
 * SQL-like clause resumes after the last key read, and each record becomes an ActivityCell whose
 * text is built from attribute, activity and value lookups. The two tabs keep separate filter
 * check boxes and machine lists, and createActivityCell picks a set through a flag. Loading,
 * paging and printing read clientId and remoteServer, which only setRemoteServer assigns. Printing
 * copies rows into a temporary Pds store that the report code reads.
 */
package dac.screens;

import com.maguire.gg.client.DatePanelCreator;
import com.maguire.gg.client.Utils;
import com.maguire.gg.common.MaterialType;

import dac.G2Prefs;
import dac.awt.AlarmPanel;
import dac.awt.DatePanel;
import dac.awt.ListItem;
import dac.data.ActivityData;
import dac.data.ActivityKey;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.Database;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.Pds;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.data.filters.ActivityFilter;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.reports.ActivityLoggerLoader;
import dac.reports.ReportMetrics;
import dac.reports.Reporter;
import dac.reports.TempActivityData;
import dac.reports.TempActivityKey;
import dac.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Listens in four roles: as a database listener for live updates, as a mouse listener for the date
 * labels, pickers and glass pane, as an action listener for the five button commands, and as an
 * item listener for the live machine list.
 */
public class ActivityAlarm implements DatabaseListener, MouseListener, ActionListener, ItemListener {
    /**
     * Header and footer heights put into the page metrics by both print methods.
     */
    private static final int HEAD_HEIGHT       = 95;
    private static final int FOOT_HEIGHT       = 20;
    /**
     * Frame size that toggle applies when the restored bounds are small, and the preferred size in
     * every case.
     */
    private static final int DEFAULT_WIDTH     = 781;
    private static final int DEFAULT_HEIGHT    = 750;
    /**
     * Id of the first entry in both machine lists. matchesBlenderFilter passes every record while
     * it is selected, and selectBlenderItem falls back to index 0, where loadBlenderChoices puts
     * this entry.
     */
    private static final short ALL_MACHINES_ID = (short) -1;
    /**
     * Upper limit for the rows kept in the live table.
     */
    private static final int LIVE_MAX_ROWS     = 500;

    /**
     * Millisecond offset added to each picker's time to form the search bounds. It is set from
     * setup key 5 as its long value times 60000, so a stored 360 gives 21,600,000 ms, and it stays
     * 0 until loadEod or an update sets it.
     */
    private long eod;
    /**
     * Paging cursor for the Search tab: the last record key of a full page, from which
     * nextButton_Clicked resumes. It is null until loadRecords fills a page.
     */
    private ActivityKey lastKey;

    /**
     * Built lazily by toggle and set back to null by close, so a later toggle builds a new frame
     * and restores its saved bounds.
     */
    private JInternalFrame activityFrame;
    private JTabbedPane tab;
    /**
     * Enabled only after a load that added a full page of rows.
     */
    private JButton nextButton;
    /**
     * Labels that show the chosen dates and open the pickers when released on. mouseReleased also
     * reads their enabled state to tell which picker is open.
     */
    private JLabel queryBegDateField;
    private JLabel queryEndDateField;
    /**
     * Search-tab category filters, read by createActivityCell when useLiveFilters is false.
     */
    private JCheckBox queryDeviceRadioButton;
    private JCheckBox queryG2RadioButton;
    private JCheckBox queryOperatorRadioButton;
    private JCheckBox queryAlarmsRadioButton;
    /**
     * Live-tab category filters, read when useLiveFilters is true.
     */
    private JCheckBox liveDeviceRadioButton;
    private JCheckBox liveG2RadioButton;
    private JCheckBox liveOperatorRadioButton;
    private JCheckBox liveAlarmsRadioButton;
    /**
     * Machine lists for the two tabs. Index 0 holds the All Machines entry.
     */
    private JComboBox<ListItem> queryBlenderChoice;
    private JComboBox<ListItem> liveBlenderChoice;
    /**
     * Date pickers shown in the frame's glass pane. Their times plus eod give the search range.
     */
    private DatePanel begDatePanel;
    private DatePanel endDatePanel;
    /**
     * Tables for the two tabs. Search rows are appended in server order, and Live rows are
     * inserted at the top.
     */
    private AlarmPanel queryActivityLog;
    private AlarmPanel liveActivityLog;

    /**
     * Connection fields set by setRemoteServer. loadLiveRecords and loadBlenderChoices return
     * early while either is null.
     */
    private RemoteClientId clientId;
    private RemoteServer remoteServer;

    /**
     * Formats weight values with exactly four decimals and English grouping, so 11.023113 becomes
     * 11.0231 and 5000 becomes 5,000.0000.
     */
    private final NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);

    /**
     * Factor and unit label used by getChange for attributes 7 and 9, set by setUnits or by a
     * units update. Before either runs the factor is 0 and the label is null, so such values show
     * as 0.0000 null.
     */
    private double multiplier;
    private String unitAb;

    /**
     * Format index passed to DatePanel.formatDate. Both databaseActionPerformed overloads change
     * it.
     */
    private int dateFormatIndex;

    /**
     * Action commands. The Search button and the reload button on the Search tab both send QUERY.
     */
    private static final String QUERY = "query";
    private static final String NEXT = "next";
    private static final String PRINT = "print";
    private static final String LIVE_RELOAD = "liveReload";
    private static final String LIVE_PRINT = "livePrint";

    /**
     * True while loadBlenderChoices rebuilds the lists. The selection events fired by
     * removeAllItems and addItem would otherwise start a live reload for each item.
     */
    private boolean suppressLiveBlenderEvents;

    /**
     * Maps attribute codes to messages.
     */
    private final HashMap<Short, String> attrMap;

    /**
     * Builds both tabs and wires every listener. At the end it registers with the client as a
     * database listener, so updates flow into databaseActionPerformed from then on.
     */
    ActivityAlarm() {
        // Four fixed decimals for the weight values that getChange formats.
        numberFormat.setMinimumFractionDigits(4);
        numberFormat.setMaximumFractionDigits(4);

        // Two colors come back: index 0 is used as the background and index 1 as the foreground
        // below.
        Color[] colors = G2Client.get().getColors(
                new int[] { 2000072, 2000073 },
                new int[] { SetupData.ACTIVITY_BG, SetupData.ACTIVITY_FG });
        // The adjusted color paints panels, check boxes and table backgrounds, while the tab pane
        // and frame keep the raw color 0.
        Color backgroundColor = Utils.adjustColor(colors[0]);

        String[] headers = { getMsg("Date"), getMsg("Message") };
        // The date column is 170 wide and locked, and the message column takes the remaining
        // width.
        queryActivityLog = new AlarmPanel(headers, new int[] { 170, 550 });
        queryActivityLog.setBackgroundColors(backgroundColor);
        queryActivityLog.setLastColumnFillsWidth();
        queryActivityLog.lockColumnWidth(0, 170);
        liveActivityLog = new AlarmPanel(headers, new int[] { 170, 550 });
        liveActivityLog.setBackgroundColors(backgroundColor);
        liveActivityLog.setLastColumnFillsWidth();
        liveActivityLog.lockColumnWidth(0, 170);
        // Filled once. The translated strings are resolved here, so the map keeps the texts
        // returned at construction.
        attrMap = initializeAttributeMap();

        Calendar today = Calendar.getInstance();
        // Shifts the local clock by the server offset, so both pickers open on the server's
        // current day.
        today.setTimeInMillis(today.getTimeInMillis() + G2Client.getServerTimeOffSet());
        // Both pickers start on the same day, which gives a one-day search range.
        begDatePanel = DatePanelCreator.getInstance(today);
        endDatePanel = DatePanelCreator.getInstance(today);
        dateFormatIndex = G2Client.get().getDateFormat();

        JButton searchButton = new JButton(getMsg("Search"));
        JButton queryReloadButton = new JButton(getMsg("reload"));
        nextButton = new JButton(getMsg("next"));
        JButton queryPrintButton = new JButton(getMsg("Print"));
        JButton liveReloadButton = new JButton(getMsg("reload"));
        JButton livePrintButton = new JButton(getMsg("Print"));
        JLabel queryFilterLabel = new JLabel(getMsg("Report Filter"));
        JLabel liveFilterLabel = new JLabel(getMsg("Report Filter"));
        JLabel startDateLabel = new JLabel(getMsg("Start Date"));
        JLabel endDateLabel = new JLabel(getMsg("End Date"));
        JLabel queryLimitLabel = new JLabel(getMsg("Limit by Machine ID:"));
        JLabel liveLimitLabel = new JLabel(getMsg("Limit by Machine ID:"));
        // Labels show the pickers' dates in the client's date format.
        queryBegDateField = new JLabel(begDatePanel.formatDate(dateFormatIndex), JLabel.CENTER);
        queryEndDateField = new JLabel(endDatePanel.formatDate(dateFormatIndex), JLabel.CENTER);
        queryDeviceRadioButton = new JCheckBox(getMsg("Machine Activity"), true);
        queryG2RadioButton = new JCheckBox(getMsg("G2 Activity"), true);
        queryOperatorRadioButton = new JCheckBox(getMsg("Operator Activity"), true);
        queryAlarmsRadioButton = new JCheckBox(getMsg("Machine Alarms"), true);
        liveDeviceRadioButton = new JCheckBox(getMsg("Machine Activity"), true);
        liveG2RadioButton = new JCheckBox(getMsg("G2 Activity"), true);
        liveOperatorRadioButton = new JCheckBox(getMsg("Operator Activity"), true);
        liveAlarmsRadioButton = new JCheckBox(getMsg("Machine Alarms"), true);
        queryBlenderChoice = new JComboBox<ListItem>();
        liveBlenderChoice = new JComboBox<ListItem>();
        // Each list gets its own All Machines item, so each can hold its own selection.
        ListItem allMachinesChoice = new ListItem(ALL_MACHINES_ID, getMsg("All Machines"));
        queryBlenderChoice.addItem(allMachinesChoice);
        liveBlenderChoice.addItem(new ListItem(ALL_MACHINES_ID, getMsg("All Machines")));

        JPanel liveFilterPanel = new JPanel(new GridBagLayout());
        JPanel queryPanel = new JPanel(new GridBagLayout());
        JPanel queryButtonPanel = new JPanel(new BorderLayout());
        JPanel queryFilterPanel = new JPanel(new GridBagLayout());
        tab = new JTabbedPane();
        JPanel livePanel = new JPanel(new BorderLayout());
        JPanel searchPanel = new JPanel(new BorderLayout());

        tab.setBounds(10, 10, 743, 600);
        tab.setBackground(colors[0]);
        livePanel.setBackground(backgroundColor);
        searchPanel.setBackground(backgroundColor);
        tab.setForeground(colors[1]);
        livePanel.setForeground(colors[1]);
        searchPanel.setForeground(colors[1]);

        queryBegDateField.setBackground(G2Prefs.FIELD_BG);
        queryEndDateField.setBackground(G2Prefs.FIELD_BG);
        liveFilterPanel.setBackground(backgroundColor);
        queryFilterPanel.setBackground(backgroundColor);
        queryPanel.setBackground(backgroundColor);
        queryButtonPanel.setBackground(backgroundColor);
        queryDeviceRadioButton.setBackground(backgroundColor);
        queryG2RadioButton.setBackground(backgroundColor);
        queryOperatorRadioButton.setBackground(backgroundColor);
        queryAlarmsRadioButton.setBackground(backgroundColor);
        liveDeviceRadioButton.setBackground(backgroundColor);
        liveG2RadioButton.setBackground(backgroundColor);
        liveOperatorRadioButton.setBackground(backgroundColor);
        liveAlarmsRadioButton.setBackground(backgroundColor);
        queryFilterLabel.setBackground(backgroundColor);
        liveFilterLabel.setBackground(backgroundColor);
        queryLimitLabel.setBackground(backgroundColor);
        liveLimitLabel.setBackground(backgroundColor);

        queryFilterLabel.setForeground(G2Prefs.FIELD_FG);
        startDateLabel.setForeground(G2Prefs.FIELD_FG);
        endDateLabel.setForeground(G2Prefs.FIELD_FG);
        queryBegDateField.setForeground(G2Prefs.FIELD_FG);
        queryEndDateField.setForeground(G2Prefs.FIELD_FG);
        liveFilterLabel.setForeground(G2Prefs.FIELD_FG);
        queryLimitLabel.setForeground(G2Prefs.FIELD_FG);
        liveLimitLabel.setForeground(G2Prefs.FIELD_FG);

        queryBegDateField.setFont(G2Prefs.FIELD_FONT);
        queryEndDateField.setFont(G2Prefs.FIELD_FONT);
        queryReloadButton.setFont(G2Prefs.BUTTON_FONT);
        nextButton.setFont(G2Prefs.BUTTON_FONT);
        liveReloadButton.setFont(G2Prefs.BUTTON_FONT);
        livePrintButton.setFont(G2Prefs.BUTTON_FONT);
        queryBlenderChoice.setFont(G2Prefs.FIELD_FONT);
        liveBlenderChoice.setFont(G2Prefs.FIELD_FONT);

        queryBegDateField.setOpaque(true);
        queryEndDateField.setOpaque(true);

        // Pickers stay hidden until a date label is released on, and Next stays disabled until a
        // search fills a page.
        begDatePanel.setVisible(false);
        endDatePanel.setVisible(false);
        nextButton.setEnabled(false);

        // Live filter column: heading, machine list, four check boxes, then reload and print. The
        // print button's weighty of 1 takes the spare height below it, so the column stays at the
        // top.
        GridBagConstraints gbcLiveFilter = new GridBagConstraints();
        gbcLiveFilter.anchor = GridBagConstraints.NORTHWEST;
        gbcLiveFilter.fill = GridBagConstraints.HORIZONTAL;
        gbcLiveFilter.insets = new Insets(10, 10, 5, 10);
        gbcLiveFilter.gridwidth = 1;
        gbcLiveFilter.gridx = 0;
        gbcLiveFilter.gridy = 0;
        liveFilterPanel.add(liveFilterLabel, gbcLiveFilter);
        gbcLiveFilter.gridy = 1;
        gbcLiveFilter.insets = new Insets(5, 10, 2, 10);
        liveFilterPanel.add(liveLimitLabel, gbcLiveFilter);
        gbcLiveFilter.gridy = 2;
        gbcLiveFilter.insets = new Insets(0, 10, 10, 10);
        liveFilterPanel.add(liveBlenderChoice, gbcLiveFilter);
        gbcLiveFilter.gridy = 3;
        gbcLiveFilter.insets = new Insets(10, 10, 10, 10);
        liveFilterPanel.add(liveDeviceRadioButton, gbcLiveFilter);
        gbcLiveFilter.gridy = 4;
        liveFilterPanel.add(liveG2RadioButton, gbcLiveFilter);
        gbcLiveFilter.gridy = 5;
        liveFilterPanel.add(liveOperatorRadioButton, gbcLiveFilter);
        gbcLiveFilter.gridy = 6;
        liveFilterPanel.add(liveAlarmsRadioButton, gbcLiveFilter);
        gbcLiveFilter.gridy = 7;
        gbcLiveFilter.insets = new Insets(15, 10, 5, 10);
        liveFilterPanel.add(liveReloadButton, gbcLiveFilter);
        gbcLiveFilter.gridy = 8;
        gbcLiveFilter.weighty = 1.0;
        gbcLiveFilter.insets = new Insets(5, 10, 10, 10);
        liveFilterPanel.add(livePrintButton, gbcLiveFilter);

        livePanel.add(liveFilterPanel, "West");
        livePanel.add(liveActivityLog, "Center");

        // Search filter column: heading and four check boxes. The weighty of 1 on the last box
        // keeps the group at the top.
        GridBagConstraints gbcQueryFilter = new GridBagConstraints();
        gbcQueryFilter.anchor = GridBagConstraints.NORTHWEST;
        gbcQueryFilter.fill = GridBagConstraints.HORIZONTAL;
        gbcQueryFilter.gridwidth = 1;
        gbcQueryFilter.insets = new Insets(10, 10, 10, 10);
        gbcQueryFilter.weighty = 0;
        gbcQueryFilter.gridx = 0;
        gbcQueryFilter.gridy = 0;
        queryFilterPanel.add(queryFilterLabel, gbcQueryFilter);
        gbcQueryFilter.gridy = 1;
        queryFilterPanel.add(queryDeviceRadioButton, gbcQueryFilter);
        gbcQueryFilter.gridy = 2;
        queryFilterPanel.add(queryG2RadioButton, gbcQueryFilter);
        gbcQueryFilter.gridy = 3;
        queryFilterPanel.add(queryOperatorRadioButton, gbcQueryFilter);
        gbcQueryFilter.gridy = 4;
        gbcQueryFilter.weighty = 1.0;
        queryFilterPanel.add(queryAlarmsRadioButton, gbcQueryFilter);

        // Date grid layout: row 0 holds the start label, start date and Print; row 1 the end
        // label, end date and Search; row 2 the machine label and the list spanning two columns.
        GridBagConstraints gbcQueryGrid = new GridBagConstraints();
        gbcQueryGrid.anchor = GridBagConstraints.CENTER;
        gbcQueryGrid.fill = GridBagConstraints.NONE;
        gbcQueryGrid.gridwidth = 1;
        gbcQueryGrid.gridheight = 1;
        gbcQueryGrid.gridx = 0;
        gbcQueryGrid.gridy = 0;
        gbcQueryGrid.weightx = 0.0;
        gbcQueryGrid.weighty = 1.0;
        gbcQueryGrid.insets = new Insets(0, 0, 3, 10);
        queryPanel.add(startDateLabel, gbcQueryGrid);
        gbcQueryGrid.gridx = 1;
        gbcQueryGrid.weightx = 1.0;
        gbcQueryGrid.fill = GridBagConstraints.BOTH;
        gbcQueryGrid.insets = new Insets(0, 0, 3, 0);
        queryPanel.add(queryBegDateField, gbcQueryGrid);
        gbcQueryGrid.anchor = GridBagConstraints.NORTHEAST;
        gbcQueryGrid.fill = GridBagConstraints.NONE;
        gbcQueryGrid.gridwidth = GridBagConstraints.REMAINDER;
        gbcQueryGrid.gridheight = 1;
        gbcQueryGrid.gridx = 2;
        // A weightx of 7 gives the button column most of the spare width, so Print sits at the
        // right edge.
        gbcQueryGrid.weightx = 7.0;
        gbcQueryGrid.insets = new Insets(0, 0, 3, 0);
        queryPanel.add(queryPrintButton, gbcQueryGrid);

        gbcQueryGrid.anchor = GridBagConstraints.CENTER;
        gbcQueryGrid.fill = GridBagConstraints.NONE;
        gbcQueryGrid.gridwidth = 1;
        gbcQueryGrid.gridheight = 1;
        gbcQueryGrid.gridx = 0;
        gbcQueryGrid.gridy = 1;
        gbcQueryGrid.weightx = 0.0;
        gbcQueryGrid.weighty = 1.0;
        gbcQueryGrid.insets = new Insets(3, 0, 0, 10);
        queryPanel.add(endDateLabel, gbcQueryGrid);
        gbcQueryGrid.fill = GridBagConstraints.BOTH;
        gbcQueryGrid.gridx = 1;
        gbcQueryGrid.insets = new Insets(3, 0, 0, 0);
        queryPanel.add(queryEndDateField, gbcQueryGrid);
        gbcQueryGrid.anchor = GridBagConstraints.SOUTHEAST;
        gbcQueryGrid.fill = GridBagConstraints.NONE;
        gbcQueryGrid.gridwidth = GridBagConstraints.REMAINDER;
        gbcQueryGrid.gridheight = 1;
        gbcQueryGrid.gridx = 2;
        gbcQueryGrid.insets = new Insets(3, 0, 0, 0);
        queryPanel.add(searchButton, gbcQueryGrid);

        gbcQueryGrid.anchor = GridBagConstraints.CENTER;
        gbcQueryGrid.fill = GridBagConstraints.NONE;
        gbcQueryGrid.gridwidth = 1;
        gbcQueryGrid.gridx = 0;
        gbcQueryGrid.gridy = 2;
        gbcQueryGrid.weightx = 0.0;
        gbcQueryGrid.insets = new Insets(8, 0, 0, 10);
        queryPanel.add(queryLimitLabel, gbcQueryGrid);
        gbcQueryGrid.fill = GridBagConstraints.HORIZONTAL;
        gbcQueryGrid.gridx = 1;
        gbcQueryGrid.gridwidth = 2;
        gbcQueryGrid.weightx = 1.0;
        gbcQueryGrid.insets = new Insets(8, 0, 0, 0);
        queryPanel.add(queryBlenderChoice, gbcQueryGrid);

        queryButtonPanel.add(queryReloadButton, "West");
        queryButtonPanel.add(nextButton, "East");
        // Search content: the date grid on top, the table in the middle, and reload and Next
        // below.
        JPanel queryContentPanel = new JPanel(new BorderLayout());
        queryPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 5));
        queryContentPanel.add(queryPanel, "North");
        queryContentPanel.add(queryActivityLog, "Center");
        queryButtonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 5));
        queryContentPanel.add(queryButtonPanel, "South");
        searchPanel.add(queryFilterPanel, "West");
        searchPanel.add(queryContentPanel, "Center");
        // Live is tab 0 and Search is tab 1.
        tab.addTab(getMsg("Live"), livePanel);
        tab.addTab(getMsg("Search"), searchPanel);

        // Releases on the labels open the pickers. Releases on a picker are handled in
        // mouseReleased once the picker has hidden itself.
        begDatePanel.addMouseListener(this);
        endDatePanel.addMouseListener(this);
        queryBegDateField.addMouseListener(this);
        queryEndDateField.addMouseListener(this);
        searchButton.setActionCommand(QUERY);
        searchButton.addActionListener(this);
        queryReloadButton.setActionCommand(QUERY);
        queryReloadButton.addActionListener(this);
        nextButton.setActionCommand(NEXT);
        nextButton.addActionListener(this);
        queryPrintButton.setActionCommand(PRINT);
        queryPrintButton.addActionListener(this);
        liveReloadButton.setActionCommand(LIVE_RELOAD);
        liveReloadButton.addActionListener(this);
        livePrintButton.setActionCommand(LIVE_PRINT);
        livePrintButton.addActionListener(this);
        // Only the live list reloads on change. The search list is read when a query runs.
        liveBlenderChoice.addItemListener(this);
        G2Client.get().addDatabaseListener(this);
    }

    /**
     * Returns the display text for an attribute code. Codes missing from attrMap give a fixed
     * placeholder string instead of null, so ActivityCell.toString never appends null.
     */
    private String getAttribute(short attr) {
        String attrName = attrMap.get(attr);
        if (attrName == null) {
            attrName = "FIXME";
        }
        return attrName;
    }

    /**
     * Codes 16–27 name twelve components' settings, 28–39 their types and 54–65 their
     * out-of-material state, matching the ranges getChange tests. Codes 101–334 map to
     * three-letter parameter labels whose values getChange prints as raw numbers. Entries built
     * with getMsg are translated and literal ones are not. Code 50 has an empty name, so its
     * message reads only the lock state from getChange.
     */
    private HashMap<Short, String> initializeAttributeMap() {
        HashMap<Short, String> attributeMap = new HashMap<>(512);
        attributeMap.put((short) 16, getMsg("component 1") + " " + getMsg("setting"));
        attributeMap.put((short) 17, getMsg("component 2") + " " + getMsg("setting"));
        attributeMap.put((short) 18, getMsg("component 3") + " " + getMsg("setting"));
        attributeMap.put((short) 19, getMsg("component 4") + " " + getMsg("setting"));
        attributeMap.put((short) 20, getMsg("component 5") + " " + getMsg("setting"));
        attributeMap.put((short) 21, getMsg("component 6") + " " + getMsg("setting"));
        attributeMap.put((short) 22, getMsg("component 7") + " " + getMsg("setting"));
        attributeMap.put((short) 23, getMsg("component 8") + " " + getMsg("setting"));
        attributeMap.put((short) 24, getMsg("component 9") + " " + getMsg("setting"));
        attributeMap.put((short) 25, getMsg("component 10") + " " + getMsg("setting"));
        attributeMap.put((short) 26, getMsg("component 11") + " " + getMsg("setting"));
        attributeMap.put((short) 27, getMsg("component 12") + " " + getMsg("setting"));
        attributeMap.put((short) 28, getMsg("component 1") + " " + getMsg("type"));
        attributeMap.put((short) 29, getMsg("component 2") + " " + getMsg("type"));
        attributeMap.put((short) 30, getMsg("component 3") + " " + getMsg("type"));
        attributeMap.put((short) 31, getMsg("component 4") + " " + getMsg("type"));
        attributeMap.put((short) 32, getMsg("component 5") + " " + getMsg("type"));
        attributeMap.put((short) 33, getMsg("component 6") + " " + getMsg("type"));
        attributeMap.put((short) 34, getMsg("component 7") + " " + getMsg("type"));
        attributeMap.put((short) 35, getMsg("component 8") + " " + getMsg("type"));
        attributeMap.put((short) 36, getMsg("component 9") + " " + getMsg("type"));
        attributeMap.put((short) 37, getMsg("component 10") + " " + getMsg("type"));
        attributeMap.put((short) 38, getMsg("component 11") + " " + getMsg("type"));
        attributeMap.put((short) 39, getMsg("component 12") + " " + getMsg("type"));
        attributeMap.put((short) 3, getMsg("Id"));
        attributeMap.put((short) 5, getMsg("software type"));
        attributeMap.put((short) 6, getMsg("status"));
        attributeMap.put((short) 7, getMsg("steady rate"));
        attributeMap.put((short) 9, getMsg("throughput"));
        attributeMap.put((short) 11, getMsg("voltage"));
        attributeMap.put((short) 12, getMsg("weight unit"));
        // Codes 4000–4001, 5000–5001 and 6000–6001 are the ones createActivityCell treats as
        // operator activity for source 0.
        attributeMap.put((short) 4000, getMsg("recipe number"));
        attributeMap.put((short) 4001, getMsg("recipe name"));
        attributeMap.put((short) 3000, getMsg("line"));
        attributeMap.put((short) 7000, getMsg("throughput"));
        attributeMap.put((short) 45, getMsg("batch alarm"));
        attributeMap.put((short) 46, getMsg("bail out alarm"));
        attributeMap.put((short) 47, getMsg("dump alarm"));
        attributeMap.put((short) 54, getMsg("component 1") + " " + getMsg("out of material"));
        attributeMap.put((short) 55, getMsg("component 2") + " " + getMsg("out of material"));
        attributeMap.put((short) 56, getMsg("component 3") + " " + getMsg("out of material"));
        attributeMap.put((short) 57, getMsg("component 4") + " " + getMsg("out of material"));
        attributeMap.put((short) 58, getMsg("component 5") + " " + getMsg("out of material"));
        attributeMap.put((short) 59, getMsg("component 6") + " " + getMsg("out of material"));
        attributeMap.put((short) 60, getMsg("component 7") + " " + getMsg("out of material"));
        attributeMap.put((short) 61, getMsg("component 8") + " " + getMsg("out of material"));
        attributeMap.put((short) 62, getMsg("component 9") + " " + getMsg("out of material"));
        attributeMap.put((short) 63, getMsg("component 10") + " " + getMsg("out of material"));
        attributeMap.put((short) 64, getMsg("component 11") + " " + getMsg("out of material"));
        attributeMap.put((short) 65, getMsg("component 12") + " " + getMsg("out of material"));
        attributeMap.put((short) 15, getMsg("alarm"));
        attributeMap.put((short) 66, "no pulse alarm");
        attributeMap.put((short) 67, "XUL limit alarm");
        attributeMap.put((short) 68, "max XCV alarm");
        attributeMap.put((short) 69, "max TCV alarm");
        attributeMap.put((short) 70, "over weight alarm");
        attributeMap.put((short) 71, "recipe wait alarm");
        attributeMap.put((short) 72, "weight drop alarm");
        attributeMap.put((short) 73, "MCT alarm");
        attributeMap.put((short) 74, "alt. color alarm");
        attributeMap.put((short) 75, "no mixer alarm");
        attributeMap.put((short) 76, "no G2 comms. alarm");
        attributeMap.put((short) 77, "no flowrate alarm");
        attributeMap.put((short) 78, "fill alarm");
        attributeMap.put((short) 79, "SCR=5 alarm");
        attributeMap.put((short) 80, "USB recipe alarm");
        attributeMap.put((short) 900, "no metering alarm");
        attributeMap.put((short) 901, "loading too slowly alarm");
        attributeMap.put((short) 902, "prime timeout alarm");
        attributeMap.put((short) 903, "low weight alarm");
        attributeMap.put((short) 904, "overloaded alarm");
        attributeMap.put((short) 905, "exceeds capacity alarm");
        attributeMap.put((short) 906, "hopper removed alarm");
        attributeMap.put((short) 907, "max. adjust rate alarm");
        attributeMap.put((short) 908, "min. adjust rate alarm");
        attributeMap.put((short) 909, "LIW comm. timeout alarm");
        attributeMap.put((short) 910, "load-cell failure alarm");
        attributeMap.put((short) 916, "Flexbus alarm 64");
        attributeMap.put((short) 917, "Flexbus alarm 65");
        attributeMap.put((short) 918, "Flexbus alarm 66");
        attributeMap.put((short) 919, "Flexbus alarm 67");
        attributeMap.put((short) 5000, getMsg("operator number"));
        attributeMap.put((short) 5001, getMsg("operator"));
        attributeMap.put((short) 6000, getMsg("work order number"));
        attributeMap.put((short) 6001, getMsg("work order number"));
        attributeMap.put((short) 101, "FLG");
        attributeMap.put((short) 102, "MIX");
        attributeMap.put((short) 103, "FCV");
        attributeMap.put((short) 104, "DTI");
        attributeMap.put((short) 105, "KDF");
        attributeMap.put((short) 106, "WDF");
        attributeMap.put((short) 107, "BER");
        attributeMap.put((short) 108, "ROC");
        attributeMap.put((short) 109, "ROV");
        attributeMap.put((short) 110, "RHL");
        attributeMap.put((short) 111, "FUL");
        attributeMap.put((short) 112, "MAX");
        attributeMap.put((short) 113, "TH");
        attributeMap.put((short) 114, "TL");
        attributeMap.put((short) 115, "PRT");
        attributeMap.put((short) 116, "DLY");
        attributeMap.put((short) 117, "PRC");
        attributeMap.put((short) 118, "STL");
        attributeMap.put((short) 119, "LCL");
        attributeMap.put((short) 120, "LCH");
        attributeMap.put((short) 121, "LCF");
        attributeMap.put((short) 122, "LCZ");
        attributeMap.put((short) 123, "DS1");
        attributeMap.put((short) 124, "DS2");
        attributeMap.put((short) 125, "XCV");
        attributeMap.put((short) 126, "XRC");
        attributeMap.put((short) 127, "TCV");
        attributeMap.put((short) 128, "TRC");
        attributeMap.put((short) 129, "XTP");
        attributeMap.put((short) 130, "MPO");
        attributeMap.put((short) 131, "SCR");
        attributeMap.put((short) 132, "XAL");
        attributeMap.put((short) 133, "1TY");
        attributeMap.put((short) 134, "1CS");
        attributeMap.put((short) 135, "1AL");
        attributeMap.put((short) 136, "1XT");
        attributeMap.put((short) 137, "1SE");
        attributeMap.put((short) 138, "1WT");
        attributeMap.put((short) 139, "1TI");
        attributeMap.put((short) 140, "1MI");
        attributeMap.put((short) 141, "1NC");
        attributeMap.put((short) 142, "1PT");
        attributeMap.put((short) 143, "1RP");
        attributeMap.put((short) 144, "1RD");
        attributeMap.put((short) 145, "1LA");
        attributeMap.put((short) 146, "1PO");
        attributeMap.put((short) 147, "2TY");
        attributeMap.put((short) 148, "2CS");
        attributeMap.put((short) 149, "2AL");
        attributeMap.put((short) 150, "2XT");
        attributeMap.put((short) 151, "2SE");
        attributeMap.put((short) 152, "2WT");
        attributeMap.put((short) 153, "2TI");
        attributeMap.put((short) 154, "2MI");
        attributeMap.put((short) 155, "2NC");
        attributeMap.put((short) 156, "2PT");
        attributeMap.put((short) 157, "2RP");
        attributeMap.put((short) 158, "2RD");
        attributeMap.put((short) 159, "2LA");
        attributeMap.put((short) 160, "2PO");
        attributeMap.put((short) 161, "3TY");
        attributeMap.put((short) 162, "3CS");
        attributeMap.put((short) 163, "3AL");
        attributeMap.put((short) 164, "3XT");
        attributeMap.put((short) 165, "3SE");
        attributeMap.put((short) 166, "3WT");
        attributeMap.put((short) 167, "3TI");
        attributeMap.put((short) 168, "3MI");
        attributeMap.put((short) 169, "3NC");
        attributeMap.put((short) 170, "3PT");
        attributeMap.put((short) 171, "3RP");
        attributeMap.put((short) 172, "3RD");
        attributeMap.put((short) 173, "3LA");
        attributeMap.put((short) 174, "3PO");
        attributeMap.put((short) 175, "4TY");
        attributeMap.put((short) 176, "4CS");
        attributeMap.put((short) 177, "4AL");
        attributeMap.put((short) 178, "4XT");
        attributeMap.put((short) 179, "4SE");
        attributeMap.put((short) 180, "4WT");
        attributeMap.put((short) 181, "4TI");
        attributeMap.put((short) 182, "4MI");
        attributeMap.put((short) 183, "4NC");
        attributeMap.put((short) 184, "4PT");
        attributeMap.put((short) 185, "4RP");
        attributeMap.put((short) 186, "4RD");
        attributeMap.put((short) 187, "4LA");
        attributeMap.put((short) 188, "4PO");
        attributeMap.put((short) 189, "5TY");
        attributeMap.put((short) 190, "5CS");
        attributeMap.put((short) 191, "5AL");
        attributeMap.put((short) 192, "5XT");
        attributeMap.put((short) 193, "5SE");
        attributeMap.put((short) 194, "5WT");
        attributeMap.put((short) 195, "5TI");
        attributeMap.put((short) 196, "5MI");
        attributeMap.put((short) 197, "5NC");
        attributeMap.put((short) 198, "5PT");
        attributeMap.put((short) 199, "5RP");
        attributeMap.put((short) 200, "5RD");
        attributeMap.put((short) 201, "5LA");
        attributeMap.put((short) 202, "5PO");
        attributeMap.put((short) 203, "6TY");
        attributeMap.put((short) 204, "6CS");
        attributeMap.put((short) 205, "6AL");
        attributeMap.put((short) 206, "6XT");
        attributeMap.put((short) 207, "6SE");
        attributeMap.put((short) 208, "6WT");
        attributeMap.put((short) 209, "6TI");
        attributeMap.put((short) 210, "6MI");
        attributeMap.put((short) 211, "6NC");
        attributeMap.put((short) 212, "6PT");
        attributeMap.put((short) 213, "6RP");
        attributeMap.put((short) 214, "6RD");
        attributeMap.put((short) 215, "6LA");
        attributeMap.put((short) 216, "6PO");
        attributeMap.put((short) 217, "7TY");
        attributeMap.put((short) 218, "7CS");
        attributeMap.put((short) 219, "7AL");
        attributeMap.put((short) 220, "7XT");
        attributeMap.put((short) 221, "7SE");
        attributeMap.put((short) 222, "7WT");
        attributeMap.put((short) 223, "7TI");
        attributeMap.put((short) 224, "7MI");
        attributeMap.put((short) 225, "7NC");
        attributeMap.put((short) 226, "7PT");
        attributeMap.put((short) 227, "7RP");
        attributeMap.put((short) 228, "7RD");
        attributeMap.put((short) 229, "7LA");
        attributeMap.put((short) 230, "7PO");
        attributeMap.put((short) 231, "8TY");
        attributeMap.put((short) 232, "8CS");
        attributeMap.put((short) 233, "8AL");
        attributeMap.put((short) 234, "8XT");
        attributeMap.put((short) 235, "8SE");
        attributeMap.put((short) 236, "8WT");
        attributeMap.put((short) 237, "8TI");
        attributeMap.put((short) 238, "8MI");
        attributeMap.put((short) 239, "8NC");
        attributeMap.put((short) 240, "8PT");
        attributeMap.put((short) 241, "8RP");
        attributeMap.put((short) 242, "8RD");
        attributeMap.put((short) 243, "8LA");
        attributeMap.put((short) 244, "8PO");
        attributeMap.put((short) 245, "9TY");
        attributeMap.put((short) 246, "9CS");
        attributeMap.put((short) 247, "9AL");
        attributeMap.put((short) 248, "9XT");
        attributeMap.put((short) 249, "9SE");
        attributeMap.put((short) 250, "9WT");
        attributeMap.put((short) 251, "9TI");
        attributeMap.put((short) 252, "9MI");
        attributeMap.put((short) 253, "9NC");
        attributeMap.put((short) 254, "9PT");
        attributeMap.put((short) 255, "9RP");
        attributeMap.put((short) 256, "9RD");
        attributeMap.put((short) 257, "9LA");
        attributeMap.put((short) 258, "9PO");
        attributeMap.put((short) 259, "ATY");
        attributeMap.put((short) 260, "ACS");
        attributeMap.put((short) 261, "AAL");
        attributeMap.put((short) 262, "AXT");
        attributeMap.put((short) 263, "ASE");
        attributeMap.put((short) 264, "AWT");
        attributeMap.put((short) 265, "ATI");
        attributeMap.put((short) 266, "AMI");
        attributeMap.put((short) 267, "ANC");
        attributeMap.put((short) 268, "APT");
        attributeMap.put((short) 269, "ARP");
        attributeMap.put((short) 270, "ARD");
        attributeMap.put((short) 271, "ALA");
        attributeMap.put((short) 272, "APO");
        attributeMap.put((short) 273, "BTY");
        attributeMap.put((short) 274, "BCS");
        attributeMap.put((short) 275, "BAL");
        attributeMap.put((short) 276, "BXT");
        attributeMap.put((short) 277, "BSE");
        attributeMap.put((short) 278, "BWT");
        attributeMap.put((short) 279, "BTI");
        attributeMap.put((short) 280, "BMI");
        attributeMap.put((short) 281, "BNC");
        attributeMap.put((short) 282, "BPT");
        attributeMap.put((short) 283, "BRP");
        attributeMap.put((short) 284, "BRD");
        attributeMap.put((short) 285, "BLA");
        attributeMap.put((short) 286, "BPO");
        attributeMap.put((short) 287, "CTY");
        attributeMap.put((short) 288, "CCS");
        attributeMap.put((short) 289, "CAL");
        attributeMap.put((short) 290, "CXT");
        attributeMap.put((short) 291, "CSE");
        attributeMap.put((short) 292, "CWT");
        attributeMap.put((short) 293, "CTI");
        attributeMap.put((short) 294, "CMI");
        attributeMap.put((short) 295, "CNC");
        attributeMap.put((short) 296, "CPT");
        attributeMap.put((short) 297, "CRP");
        attributeMap.put((short) 298, "CRD");
        attributeMap.put((short) 299, "CLA");
        attributeMap.put((short) 300, "CPO");
        attributeMap.put((short) 301, "RPO");
        attributeMap.put((short) 302, "NPO");
        attributeMap.put((short) 303, "RAL");
        attributeMap.put((short) 304, "NAL");
        attributeMap.put((short) 305, "RSE");
        attributeMap.put((short) 306, "RLO");
        attributeMap.put((short) 307, "LT1");
        attributeMap.put((short) 308, "LT2");
        attributeMap.put((short) 309, "RPT");
        attributeMap.put((short) 310, "NPT");
        attributeMap.put((short) 311, "RWT");
        attributeMap.put((short) 312, "RTI");
        attributeMap.put((short) 313, "NWT");
        attributeMap.put((short) 314, "NTI");
        attributeMap.put((short) 315, "RMI");
        attributeMap.put((short) 316, "NMI");
        attributeMap.put((short) 317, "RNC");
        attributeMap.put((short) 318, "NNC");
        attributeMap.put((short) 319, "RRP");
        attributeMap.put((short) 320, "NRP");
        attributeMap.put((short) 321, "RRD");
        attributeMap.put((short) 322, "NRD");
        attributeMap.put((short) 323, "RLA");
        attributeMap.put((short) 324, "NLA");
        attributeMap.put((short) 325, "XUL");
        attributeMap.put((short) 326, "BCR");
        attributeMap.put((short) 327, "JOG");
        attributeMap.put((short) 328, "CPL");
        attributeMap.put((short) 329, "PTD");
        attributeMap.put((short) 330, "MCT");
        attributeMap.put((short) 331, "DS3");
        attributeMap.put((short) 332, "LIQ");
        attributeMap.put((short) 333, "XOF");
        attributeMap.put((short) 334, "XOD");
        attributeMap.put((short) 50, "");

        return attributeMap;
    }

    /**
     * Turns an activity code into the verb of the message. Codes 1 and 2 give decreased and
     * increased, 3 and 20 give changed, and 21 gives failed to send. Every other code, 18 and 19
     * included, gives an empty verb.
     */
    private String getActivity(short code) {
        String msg;

        switch (code) {
        case 1:
            msg = getMsg("decreased");
            break;

        case 2:
            msg = getMsg("increased");
            break;

        case 3:
        case 20:
            msg = getMsg("changed");
            break;

        case 18:
            msg = "";
            break;

        case 19:
            msg = "";
            break;

        case 21:
            msg = getMsg("failed to send");
            break;

        default:
            msg = "";
            break;
        }

        return msg;
    }

    /**
     * Formats the new value by attribute: lock state for 50, hundredths for 11 and 125, weight in
     * the chosen unit for 7 and 9, user text for the name codes, whole numbers for numbering codes
     * and parameters, a hopper-scaled value for component settings, and otherwise a word picked by
     * the value or a tenth-scaled number. Only the component-setting branch calls the server, so
     * only it throws RemoteException.
     */
    private String getChange(short attribute, ActivityData data) throws RemoteException {
        String change;
        if (attribute == 50) {
            // A value of 10007 gives the locked text, and any other value gives the unlocked text.
            if (data.getNewValue() == 10007L) {
                change = "Locked state";
            }
            else {
                change = "Unlocked state";
            }
        }
        else if (attribute == 11 || attribute == 125) {
            // Example: 2305 becomes 23.05.
            change = String.valueOf(data.getNewValue() / 100.0);
        }
        else if (attribute == 7 || attribute == 9) {
            // Example in pounds: 50000 × 0.00022046226 = 11.023113, shown as 11.0231 followed by
            // the unit label.
            change = numberFormat.format(data.getNewValue() * multiplier) + " " + unitAb;
        }
        else if (attribute == 4001                  //recipe name
                || attribute == 6001                //work order number
                || attribute == 5001                //operator
                ) {
            // For these codes the text comes from the user field, not from the numeric value.
            change = data.getUser().trim();
        }
        else if (attribute == 4000                  //recipe number
                || attribute == 5000                //operator number
                || attribute == 6000) {
            change = Long.toString(data.getNewValue());
        }
        else if ((attribute >= 101 && attribute <= 334)
                || attribute == 13) {
            // Parameter codes and code 13 print the raw number.
            change = Long.toString(data.getNewValue());
        }
        else if (attribute >= 16 && attribute <= 27) {
            // Attributes 16–27 give index 0–11. The setting number passed to getXtSetting is
            // one-based, while the hopper index is zero-based.
            int index = (attribute - 16);
            short blenderId = data.getParty();
            // Reads the blender's current settings, so the divisor reflects the setting at display
            // time, not when the record was written.
            ShadowBlender shadowBlender = remoteServer.getShadowBlender(clientId, blenderId);
            int value = shadowBlender.getXtSetting(index + 1);
            MaterialType activityMat = shadowBlender.getHopperType(index);

            // Additive, regrind and color settings are multiplied by ten unless they are already
            // 100, and a zero becomes 10. Other types only replace zero with 1. Example: an
            // additive setting of 5 gives divisor 50, so a new value of 1234 shows as 24.68.
            if (activityMat == MaterialType.ADDITIVE || activityMat == MaterialType.REGRIND || activityMat == MaterialType.COLOR) {
                if (value != 100) {
                    value *= 10;
                }

                if (value == 0) {
                    value = 10;
                }
            }
            else {
                if (value == 0) {
                    value = 1;
                }
            }

            if (value != 0) {
                change = Double.toString((double) data.getNewValue() / value);
            }
            else {
                change = Double.toString(data.getNewValue());
            }
        }
        else {
            // Values from 10000 to 10013 turn into words whatever the attribute, and 10007 gives
            // an empty change.
            switch ((int) data.getNewValue()) {
            case 10000:
                change = getMsg("pound");
                break;
            case 10001:
                change = getMsg("ounce");
                break;
            case 10002:
                change = getMsg("gram");
                break;
            case 10003:
                change = getMsg("kilogram");
                break;
            case 10004:
                change = getMsg("added");
                break;
            case 10005:
                change = getMsg("deleted");
                break;
            case 10006:
                change = getMsg("updated");
                break;
            case 10007:
                change = "";
                break;
            case 10008:
                change = getMsg("regrind");
                break;
            case 10009:
                change = getMsg("natural");
                break;
            case 10010:
                change = getMsg("additive");
                break;
            case 10011:
                change = getMsg("color");
                break;
            case 10012:
                change = getMsg("silenced");
                break;
            case 10013:
                change = getMsg("condition fixed");
                break;
            default:
                // Component types 28–39 show OFF for 0 or 10014. Anything else is divided by ten,
                // so 125 becomes 12.5.
                if ((attribute >= 28 && attribute <= 39)
                        && (data.getNewValue() == 0 || data.getNewValue() == 10014L)) {
                    change = getMsg("OFF");
                }
                else {
                    change = Double.toString(data.getNewValue() / 10.0);
                }
                break;
            }
        }

        return change;
    }

    /**
     * The first character of userCode picks the form: '1' gives the trimmed rest, '2' the
     * translated user label with the rest appended, '3' the blender label, and any other character
     * an empty string. An empty userCode makes charAt(0) throw StringIndexOutOfBoundsException.
     */
    private String getUser(String userCode) {
        String user = "";
        if (userCode.charAt(0) == '1') {
            if (!userCode.substring(1).equals(""))
                user = userCode.substring(1).trim();
        }
        else if (userCode.charAt(0) == '2') {
            if (userCode.substring(1).length() == 0) {
                user = Util.pad(getMsg("user"), 5).trim();
            }
            else {
                // A remainder reading null is handled like an empty one and gives the bare user
                // label.
                if (userCode.substring(1).trim().equals("null"))
                    user = Util.pad(getMsg("user"), 5).trim();
                else
                    user = Util.pad(getMsg("user") + " " + userCode.substring(1), 19).trim();
            }
        }
        else if (userCode.charAt(0) == '3')
            user = Util.pad(getMsg("blender"), 8);
        return user;
    }

    /**
     * Appends, so Search rows keep the order the server returns. The message column holds the
     * ActivityCell object itself.
     */
    private void queryAddRow(long date, ActivityCell cell) {
        Date readableDate = new Date(date);
        Object[] rowData = new Object[2];
        rowData[0] = DateFormat.getDateTimeInstance().format(readableDate);
        rowData[1] = cell;
        queryActivityLog.addRow(rowData);
    }

    /**
     * Puts the newest row at index 0 and trims from the bottom, so at most LIVE_MAX_ROWS remain.
     * With 500 rows, inserting one gives 501 and the loop removes index 500, the oldest. The date
     * text uses the default locale format, which createDatabaseFromLivePanel parses back.
     */
    private void liveAddRow(long date, ActivityCell cell) {
        Date readableDate = new Date(date);
        Object[] rowData = new Object[2];
        rowData[0] = DateFormat.getDateTimeInstance().format(readableDate);
        rowData[1] = cell;
        liveActivityLog.insertRow(0, rowData);

        while (liveActivityLog.getRowCount() > LIVE_MAX_ROWS)
            liveActivityLog.removeRow(liveActivityLog.getRowCount() - 1);
    }

    /**
     * Fills the TempActivity store with every record in the search range that passes the Search
     * filters, storing each under its record time with the cell's text. It fetches 100 records per
     * request and resumes after the last key until a page comes back short. It returns null when
     * the start date is after the end date; on an IOException it logs and returns whatever store
     * it opened.
     */
    private Database createDatabase() {
        TempActivityKey key = new TempActivityKey();
        TempActivityData data = new TempActivityData();
        Database db = null;
        try {
            db = new Pds(G2Client.getDataDir(), "TempActivity", TempActivityKey.class, TempActivityData.class);
            // When the store exists, create(true) and close are called and a new Pds is opened
            // before the copy.
            if (db.exists()) {
                db.create(true);
                db.close();
                db = new Pds(G2Client.getDataDir(), "TempActivity", TempActivityKey.class, TempActivityData.class);
            }
            // Example: a picker at midnight with eod 21,600,000 gives a start of 06:00 that day.
            long start = begDatePanel.getTimeInMillis() + eod;
            long end = endDatePanel.getTimeInMillis() + eod;
            String clause;
            QueryResult result;

            // Equal dates pass this check and give a one-day range, because the clause's upper
            // bound is end plus a day.
            if (start > end) {
                db.close();
                return null;
            }

            ActivityKey rkey = new ActivityKey();
            // One millisecond before start lets the strictly-greater clause include records at
            // exactly start.
            rkey.setTime(start - 1);
            ActivityData rdata = new ActivityData();
            clause = getActivityClause(end, rkey);
            // The filter stops one day past end, the same bound that getActivityClause puts in the
            // clause.
            ActivityFilter filter = new ActivityFilter(rkey, rdata, clause, 100, end + 24 * 60 * 60 * 1000);

            result = remoteServer.multiRequest(clientId, 14, filter);
            ActivityCell cell;
            // Stops on a failing result, an empty page, or a page shorter than the 100 passed to
            // the filter.
            while (result.result == 0 && result.size() > 0) {
                for (G2Record el : (Iterable<G2Record>) result) {
                    rkey = (ActivityKey) el.key;
                    rdata = (ActivityData) el.data;
                    cell = createActivityCell(rkey, rdata);
                    if (cell != null) {
                        key.setDate(rkey.getTime());
                        data.setMessage(cell.toString());
                        db.insert(key, data);
                    }
                }

                if (result.size() < 100)
                    break;

                // The next clause resumes after the last key of the page just read.
                clause = getActivityClause(end, rkey);
                filter = new ActivityFilter(rkey, rdata, clause, 100, end + 24 * 60 * 60 * 1000);

                result = remoteServer.multiRequest(clientId, 14, filter);
            }
        }
        catch (IOException e) {
            System.err.println("(StatusBar:createDatabase):");
            e.printStackTrace();
        }

        return db;
    }

    /**
     * Reads setup record 5 and multiplies its long value by 60000 into eod. A non-zero result code
     * leaves eod unchanged, and a RemoteException is only printed.
     */
    private void loadEod() {
        RemoteRecord record;

        try {
            record = remoteServer.remoteRequest(clientId, 7, DatabaseMethod.GET,
                    new SetupKey(5), new SetupData());
            if (record.result == 0)
                eod = ((SetupData) record.data).getL() * 60000L;
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Code 1 applies a new date format and redraws both date labels. Other codes are ignored.
     */
    void databaseActionPerformed(int databaseCode, int dateFormat) {
        if (databaseCode == 1) {
            dateFormatIndex = dateFormat;
            queryBegDateField.setText(begDatePanel.formatDate(dateFormatIndex));
            queryEndDateField.setText(endDatePanel.formatDate(dateFormatIndex));
        }
    }

    /**
     * Handles one live update with the Live filters. A RemoteException from getChange is rethrown
     * inside a RuntimeException, so it reaches whoever called databaseActionPerformed.
     */
    private void activityEvent(ActivityKey key, ActivityData data) {
        ActivityCell cell = null;
        try {
            cell = createActivityCell(key, data, true, true);
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        if (cell != null)
            liveAddRow(key.getTime(), cell);
    }

    /**
     * Clears both tables and re-enables the pickers. lastKey and the Next button keep their state.
     */
    void reset() {
        queryActivityLog.setRowCount(0);
        liveActivityLog.setRowCount(0);
        begDatePanel.setEnabled(true);
        endDatePanel.setEnabled(true);
    }

    void setUnits(double multiplier, String unitAb) {
        this.multiplier = multiplier;
        this.unitAb = unitAb;
    }

    /**
     * Cycles the frame through three states: hidden becomes shown with fresh machine lists and
     * live rows, iconified becomes restored and activated, and shown becomes closed and hidden.
     * The first call builds the frame and restores the bounds that close saved.
     */
    void toggle(JDesktopPane desktopPane) {
        // create frame first time we're used
        if (activityFrame == null) {
            activityFrame = new JInternalFrame(getMsg("Activity Logger"), true, true, true, true);
            G2Client.get().restoreScreenBounds(activityFrame, 39);
            // Restored bounds of at most 625 wide and 600 high are replaced by 781×750. A frame
            // wider or taller than that keeps its restored size.
            if (activityFrame.getWidth() <= DEFAULT_WIDTH - 156 && activityFrame.getHeight() <= DEFAULT_HEIGHT - 150) {
                activityFrame.setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
            }
            activityFrame.setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
            activityFrame.setBackground(tab.getBackground());
            activityFrame.setContentPane(tab);
            // Leaving the frame closes any open picker, re-enables both labels and empties the
            // glass pane.
            activityFrame.addInternalFrameListener(new InternalFrameAdapter() {
                public void internalFrameDeactivated(InternalFrameEvent e) {
                    queryEndDateField.setEnabled(true);
                    queryBegDateField.setEnabled(true);
                    begDatePanel.setVisible(false);
                    endDatePanel.setVisible(false);
                    Container p = (Container) activityFrame.getGlassPane();
                    p.setVisible(false);
                    p.removeAll();
                    p.removeMouseListener(ActivityAlarm.this);
                }
            });
        }

        // Machine lists reload before the live rows, so the live machine filter reads current
        // entries.
        if (!activityFrame.isVisible()) {
            loadBlenderChoices();
            desktopPane.add(activityFrame);
            loadLiveRecords();
        }
        else if (activityFrame.isIcon()) {
            desktopPane.getDesktopManager().deiconifyFrame(activityFrame);
            desktopPane.getDesktopManager().activateFrame(activityFrame);
        }
        else {
            // Returns early so the closed frame is not shown again below.
            desktopPane.getDesktopManager().closeFrame(activityFrame);
            activityFrame.setVisible(false);
            return;
        }

        // The hidden and iconified branches both end here.
        activityFrame.show();
        activityFrame.toFront();
    }

    /**
     * Saves bounds under the same id toggle restores from, closes the frame through its desktop if
     * it is still on one, and drops the reference.
     */
    void close() {
        if (activityFrame != null) {
            G2Client.get().saveScreenBounds(activityFrame, 39);
            JDesktopPane desktop = activityFrame.getDesktopPane();
            if (desktop != null) {
                desktop.getDesktopManager().closeFrame(activityFrame);
            }
            activityFrame = null;
        }
    }

    /**
     * Maps a unit index to a factor and a label: 1 is kilograms, 2 ounces, 3 grams, and 0 or any
     * other value pounds. Example: 50000 in grams gives 5000, shown as 5,000.0000 and the gram
     * label.
     */
    private void updateUnits(int newValue) {
        switch (newValue) {
        case 1:
            multiplier = 0.0001;
            unitAb = getMsg("kgs");
            break;
        case 2:
            multiplier = 0.0035273961;
            unitAb = getMsg("ozs");
            break;
        case 3:
            multiplier = 0.1;
            unitAb = getMsg("grs");
            break;
        case 0:
        default:
            multiplier = 0.00022046226;
            unitAb = getMsg("lbs");
            break;
        }
    }

    /**
     * Copies the search range into a new store, then prints it with the client's page metrics, its
     * report font settings and this screen's header and footer heights. The two date labels form
     * the range text. Nothing prints when createDatabase returns null.
     */
    private void printButton_Clicked() {
        /* create database and print */
        Database db;
        if ((db = createDatabase()) == null)
            return;
        G2Client client = G2Client.get();
        ReportMetrics metrics = client.getPageMetrics();
        metrics.fontName = client.getFontName(35);
        metrics.fontSize = client.getFontSize(36);
        metrics.headHeight = HEAD_HEIGHT;
        metrics.footHeight = FOOT_HEIGHT;
        ActivityLoggerLoader loader = new ActivityLoggerLoader(metrics, db,
                queryBegDateField.getText() + " - " + queryEndDateField.getText());
        Reporter<?> reporter = new Reporter<>(loader, metrics);
        reporter.sendToPrinter(true);
    }

    /**
     * Prints what the Live table holds. The range line names the hour ending at the
     * server-adjusted current time, independent of the rows' own times.
     */
    private void printLiveButton_Clicked() {
        /* create database and print */
        Database db;
        if ((db = createDatabaseFromLivePanel()) == null)
            return;
        G2Client client = G2Client.get();
        ReportMetrics metrics = client.getPageMetrics();
        metrics.fontName = client.getFontName(35);
        metrics.fontSize = client.getFontSize(36);
        metrics.headHeight = HEAD_HEIGHT;
        metrics.footHeight = FOOT_HEIGHT;

        // The server offset is applied as in loadLiveRecords.
        long end = System.currentTimeMillis() + G2Client.getServerTimeOffSet();
        long start = end - (60 * 60 * 1000);
        String range = DateFormat.getDateTimeInstance().format(new Date(start)) + " - "
                + DateFormat.getDateTimeInstance().format(new Date(end));

        ActivityLoggerLoader loader = new ActivityLoggerLoader(metrics, db, range);
        Reporter<?> reporter = new Reporter<>(loader, metrics);
        reporter.sendToPrinter(true);
    }

    /**
     * Copies the Live table into the TempActivityLive store, which is separate from the Search
     * store. Returns null for an empty table or after an IOException.
     */
    private Database createDatabaseFromLivePanel() {
        int rowCount = liveActivityLog.getRowCount();
        if (rowCount == 0)
            return null;

        TempActivityKey key = new TempActivityKey();
        TempActivityData data = new TempActivityData();
        Database db = null;
        // rows are copied oldest first; a row whose date can't be parsed gets a synthetic time
        Object timeCell, dataCell;
        DateFormat format = DateFormat.getDateTimeInstance();
        long when;
        int i;
        try {
            db = new Pds(G2Client.getDataDir(), "TempActivityLive", TempActivityKey.class, TempActivityData.class);
            if (db.exists()) {
                db.create(true);
                db.close();
                db = new Pds(G2Client.getDataDir(), "TempActivityLive", TempActivityKey.class, TempActivityData.class);
            }
            for (i = rowCount - 1; i >= 0; i--) {
                timeCell = liveActivityLog.getValueAt(i, 0);
                dataCell = liveActivityLog.getValueAt(i, 1);
                if (timeCell == null || dataCell == null)
                    continue;

                try {
                    // Parsing uses the same default format that liveAddRow wrote, which has no
                    // milliseconds, so rows from the same second share a time and need the bump
                    // below.
                    when = format.parse(timeCell.toString()).getTime();
                }
                catch (ParseException e) {
                    // Example: with 10 rows, a row at index 7 that fails to parse gets the current
                    // time minus 2 ms.
                    when = System.currentTimeMillis() - ((rowCount - 1) - i);
                }

                // bump the time until the key is unique
                do {
                    key.setDate(when);
                    data.setMessage(dataCell.toString());
                    // Example: three rows stamped 10:15:30 are inserted at that second plus 0, 1
                    // and 2 ms.
                    if (db.insert(key, data) != -1) {
                        break;
                    }
                    when++;
                }
                while (true);
            }
        }
        catch (IOException e) {
            System.err.println("(ActivityAlarm:createDatabaseFromLivePanel):");
            e.printStackTrace();
            return null;
        }

        return db;
    }

    /**
     * Loads the last hour of activity from the server into the live panel.
     */
    private void loadLiveRecords() {
        if (remoteServer == null || clientId == null) return;

        // Clears first, so a reload replaces the rows instead of adding to them.
        liveActivityLog.setRowCount(0);

        long now = System.currentTimeMillis() + G2Client.getServerTimeOffSet();
        ActivityCell cell;
        long activityAge = now - (60 * 60 * 1000); // one hr ago

        ActivityKey rkey;
        ActivityData rdata;

        try {
            rkey = new ActivityKey();
            rdata = new ActivityData();
            rkey.setTime(activityAge - 1);
            String clause = getActivityClause(now, rkey);
            // Here the filter's bound is now, while the Search loaders pass end plus one day.
            ActivityFilter filter = new ActivityFilter(rkey, rdata, clause, 100, now);

            QueryResult result = remoteServer.multiRequest(clientId, 14, filter);

            while (result.result == 0 && result.size() > 0) {
                for (G2Record el : (Iterable<G2Record>) result) {
                    rkey = (ActivityKey) el.key;
                    rdata = (ActivityData) el.data;
                    cell = createActivityCell(rkey, rdata, true, true);
                    if (cell == null)
                        continue;
                    // Records arrive oldest first; liveAddRow trims the oldest past LIVE_MAX_ROWS,
                    // so the newest are kept.
                    liveAddRow(rkey.getTime(), cell);
                }

                if (result.size() < 100) // as far as it goes, no need to continue
                    break;

                // Resumes after the last key read, with the same upper bound.
                clause = getActivityClause(now, rkey);
                filter = new ActivityFilter(rkey, rdata, clause, 100, now);
                result = remoteServer.multiRequest(clientId, 14, filter);
            }
        }
        catch (IOException e) {
            System.err.println("(ActivityAlarm:loadLiveRecords):");
            e.printStackTrace();
        }
    }

    /**
     * Replaces the Search table with the page after lastKey, requesting up to 50 records once.
     * Next stays enabled and lastKey moves only when 50 rows pass the filters; fewer disables
     * Next. Start and end come from the current pickers, so dates changed after a search change
     * the clause bound.
     */
    private void nextButton_Clicked() {
        long start;
        long end;
        ActivityKey rkey;
        ActivityData rdata;
        QueryResult result;
        ActivityCell cell;
        ActivityFilter filter;
        String clause;
        int count;
        int max = 50;
        try {
            start = begDatePanel.getTimeInMillis() + eod;
            end = endDatePanel.getTimeInMillis() + eod;
            queryActivityLog.setRowCount(0);
            // The table is cleared even when the method then returns for a reversed range or a
            // missing cursor.
            if (start > end)
                return;
            count = 0;
            if (lastKey == null)
                return;
            rkey = lastKey;
            rdata = new ActivityData();
            clause = getActivityClause(end, rkey);
            filter = new ActivityFilter(rkey, rdata, clause, max, end + 24 * 60 * 60 * 1000);
            result = remoteServer.multiRequest(clientId, 14, filter);
            if (result.result == 0 && result.size() > 0) {
                for (G2Record el : (Iterable<G2Record>) result) {
                    rkey = (ActivityKey) el.key;
                    rdata = (ActivityData) el.data;
                    cell = createActivityCell(rkey, rdata);
                    if (cell != null) {
                        queryAddRow(rkey.getTime(), cell);
                        count++;
                    }
                }
            }
            if (count < max)
                nextButton.setEnabled(false);
            else
                lastKey = rkey;
        }
        catch (IOException e) {
            System.err.println("ActivityAlarm:(nextButton_Clicked):)");
            e.printStackTrace();
        }
    }

    /**
     * Starts a Search from the picked range, requesting 50 records at a time and resuming after
     * the last key, until at least 50 rows have passed the filters or the server returns nothing.
     * A whole page is added before the check, so the count can pass 50: 30 rows from one page and
     * 40 from the next give 70. A full count enables Next and saves the cursor.
     */
    private void loadRecords() {
        long start;
        long end;
        ActivityKey rkey;
        ActivityData rdata;
        QueryResult result;
        ActivityCell cell;
        ActivityFilter filter;
        String clause;
        int count;
        int max = 50;
        try {
            start = begDatePanel.getTimeInMillis() + eod;
            end = endDatePanel.getTimeInMillis() + eod;
            queryActivityLog.setRowCount(0);
            if (start > end)
                return;
            count = 0;
            rkey = new ActivityKey();
            rdata = new ActivityData();
            rkey.setTime(start - 1);
            clause = getActivityClause(end, rkey);
            filter = new ActivityFilter(rkey, rdata, clause, max, end + 24 * 60 * 60 * 1000);
            // There is no short-page stop here; a short page is followed by another request from
            // the next key.
            for (result = remoteServer.multiRequest(clientId, 14, filter); result.result == 0
                    && result.size() > 0; result = remoteServer.multiRequest(clientId, 14, filter)) {
                for (G2Record el : (Iterable<G2Record>) result) {
                    rkey = (ActivityKey) el.key;
                    rdata = (ActivityData) el.data;
                    cell = createActivityCell(rkey, rdata);
                    if (cell != null) {
                        queryAddRow(rkey.getTime(), cell);
                        count++;
                    }
                }

                // Checked after the whole page is added, so the table may hold more than max rows.
                if (count >= max)
                    break;

                clause = getActivityClause(end, rkey);
                filter = new ActivityFilter(rkey, rdata, clause, max, end + 24 * 60 * 60 * 1000);
            }
            if (count < max)
                nextButton.setEnabled(false);
            else {
                nextButton.setEnabled(true);
                lastKey = rkey;
            }
        }
        catch (IOException e) {
            System.err.println("ActivityAlarm:(loadRecords):)");
            e.printStackTrace();
        }
    }

    /**
     * Applies the Search tab's filters.
     */
    private ActivityCell createActivityCell(ActivityKey key, ActivityData data) throws RemoteException {
        return createActivityCell(key, data, true);
    }

    /**
     * Text for a record without any filter. It is null only when the record's source is neither 0
     * nor 1.
     */
    String formatActivityMessage(ActivityKey key, ActivityData data) throws RemoteException {
        ActivityCell cell = createActivityCell(key, data, false);
        return cell == null ? null : cell.toString();
    }

    /**
     * When useFilters is true, the filters come from the Search tab.
     */
    private ActivityCell createActivityCell(ActivityKey key, ActivityData data, boolean useFilters) throws RemoteException {
        return createActivityCell(key, data, useFilters, false);
    }

    /**
     * With useFilters false, all four categories pass and the machine filter is skipped. Source 0
     * records count as operator activity for the six name and number codes, as alarms for alarm
     * codes while the alarm box is on, and as machine activity otherwise. Source 1 records are G2
     * activity. Any other source, or a category whose box is off, gives null.
     */
    private ActivityCell createActivityCell(ActivityKey key, ActivityData data, boolean useFilters, boolean useLiveFilters)
            throws RemoteException {
        ActivityCell cell = null;
        boolean shouldLogOperator = !useFilters
                || (useLiveFilters ? liveOperatorRadioButton.isSelected() : queryOperatorRadioButton.isSelected());
        boolean shouldLogAlarms = !useFilters
                || (useLiveFilters ? liveAlarmsRadioButton.isSelected() : queryAlarmsRadioButton.isSelected());
        boolean shouldLogDevice = !useFilters
                || (useLiveFilters ? liveDeviceRadioButton.isSelected() : queryDeviceRadioButton.isSelected());
        boolean shouldLogG2 = !useFilters
                || (useLiveFilters ? liveG2RadioButton.isSelected() : queryG2RadioButton.isSelected());
        if (useFilters && !matchesBlenderFilter(data.getParty(), useLiveFilters)) {
            return null;
        }

        switch (key.getSource()) {
        case 0: {
            switch (data.getAttribute()) {
            case 4000:
            case 4001:
            case 5000:
            case 5001:
            case 6000:
            case 6001:
                break;

            default:
                short attr = data.getAttribute();
                // alarms that aren't logged as alarms may still be logged as machine activity
                if (ActivityData.isAlarmCode(attr) && shouldLogAlarms) {
                    String party = String.valueOf(data.getParty());
                    String newValue = getChange(attr, data);
                    String user = getUser(data.getUser());
                    // Returned at once, so the alarm is not built a second time as machine
                    // activity.
                    cell = new ActivityCell((short) 0, party, attr, data.getActivity(), newValue, user);
                    return cell;
                }
                if (shouldLogDevice) {
                    String party = String.valueOf(data.getParty());
                    String newValue = getChange(attr, data);
                    String user = getUser(data.getUser());
                    cell = new ActivityCell((short) 0, party, attr, data.getActivity(), newValue, user);
                }

                return cell;
            }

            if (shouldLogOperator) {
                String party = String.valueOf(data.getParty());
                String newValue = getChange(data.getAttribute(), data);
                short attr = data.getAttribute();
                String user = (attr == 4001 // recipe name
                        || attr == 6001 // work order number
                        || attr == 5001) // operator
                                ? "" // the name is already printed as the change
                                : getMsg("operator");
                cell = new ActivityCell((short) 0, party, data.getAttribute(), data.getActivity(), newValue, user);
            }

            break;
        }

        case 1:
            if (shouldLogG2) {
                String party = String.valueOf(data.getParty());
                String newValue = getChange(data.getAttribute(), data);
                short attr = data.getAttribute();
                String user = (attr == 4001 // recipe name
                        || attr == 6001 // work order number
                        || attr == 5001) // operator
                                ? "" // the name is already printed as the change
                                : getUser(data.getUser());
                cell = new ActivityCell((short) 1, party, data.getAttribute(), data.getActivity(), newValue, user);
            }

            break;
        }

        return cell;
    }

    /**
     * Passes a record when no item is selected, when All Machines is selected, or when the
     * record's party equals the selected id.
     */
    private boolean matchesBlenderFilter(short blenderId, boolean useLiveFilters) {
        JComboBox<ListItem> choiceMenu = useLiveFilters ? liveBlenderChoice : queryBlenderChoice;
        ListItem selected = (ListItem) choiceMenu.getSelectedItem();
        return selected == null || selected.getId() == ALL_MACHINES_ID || blenderId == selected.getId();
    }

    /**
     * Rebuilds both machine lists from the server's blender records and keeps each list's
     * selection by id. A machine that has gone resets that list to All Machines.
     */
    private void loadBlenderChoices() {
        if (remoteServer == null || clientId == null) {
            return;
        }

        ListItem selected = (ListItem) queryBlenderChoice.getSelectedItem();
        ListItem liveSelected = (ListItem) liveBlenderChoice.getSelectedItem();
        short selectedId = selected != null ? selected.getId() : ALL_MACHINES_ID;
        short liveSelectedId = liveSelected != null ? liveSelected.getId() : ALL_MACHINES_ID;
        this.suppressLiveBlenderEvents = true;

        try {
            queryBlenderChoice.removeAllItems();
            liveBlenderChoice.removeAllItems();
            queryBlenderChoice.addItem(new ListItem(ALL_MACHINES_ID, getMsg("All Machines")));
            liveBlenderChoice.addItem(new ListItem(ALL_MACHINES_ID, getMsg("All Machines")));

            BlenderKey bkey = new BlenderKey();
            BlenderData bdata = new BlenderData();
            // Requests up to 255 blender records whose id is above a fresh key's id.
            GenericFilter filter = new GenericFilter<>(bkey, bdata, "id > " + bkey.getId(), 255);
            QueryResult result = remoteServer.multiRequest(clientId, 0, filter);

            // On a failing result the lists hold only All Machines.
            if (result.result == 0) {
                for (G2Record el : (Iterable<G2Record>) result) {
                    queryBlenderChoice
                            .addItem(new ListItem(((BlenderKey) el.key).getId(), ((BlenderData) el.data).getDesc().trim()));
                    liveBlenderChoice
                            .addItem(new ListItem(((BlenderKey) el.key).getId(), ((BlenderData) el.data).getDesc().trim()));
                }
            }

            selectBlenderItem(queryBlenderChoice, selectedId);
            selectBlenderItem(liveBlenderChoice, liveSelectedId);
        }
        catch (IOException e) {
            System.err.println("(ActivityAlarm:loadBlenderChoices):");
            e.printStackTrace();
        }
        finally {
            // Cleared in finally, so an IOException does not leave live reloads blocked.
            suppressLiveBlenderEvents = false;
        }
    }

    /**
     * Selects the first item with the given id by linear search. With no match, it selects index 0
     * if the box has any items.
     */
    private static void selectBlenderItem(JComboBox<ListItem> box, short id) {
        for (int i = 0; i < box.getItemCount(); i++) {
            if (box.getItemAt(i).getId() == id) {
                box.setSelectedIndex(i);
                return;
            }
        }

        if (box.getItemCount() > 0) {
            box.setSelectedIndex(0);
        }
    }

    /**
     * Packs the date fields into one decimal number: milliseconds in the lowest three digits, then
     * two digits each for second, minute, hour, day and month, with the year above. Numeric
     * comparison therefore follows time order. Example: for a key at time T with source 0 and type
     * 3, rows match when their time is after T and before end plus a day, or equals T with type
     * above 0, or equals T with type 0 and subtype above 3.
     */
    private String getActivityClause(long end, ActivityKey key) {
        return "(year   * 10000000000000 + month  *   100000000000 + day    *     1000000000 + " + "hour   *       10000000 + "
                + "minute *         100000 + " + "second *           1000 + " + "millisecond > " + Util.getSQLTime(key.getTime())

                + ") AND (year   * 10000000000000 + " + "month  *   100000000000 + " + "day    *     1000000000 + " + "hour   *       10000000 + "
                + "minute *         100000 + " + "second *           1000 + " + "millisecond < " + Util.getSQLTime(end + (24 * 60 * 60 * 1000))

                + ") OR (year   * 10000000000000 + " + "month  *   100000000000 + " + "day    *     1000000000 + " + "hour   *       10000000 + "
                + "minute *         100000 + " + "second *           1000 + " + "millisecond = " + Util.getSQLTime(key.getTime()) + " AND "
                + "type > " + key.getSource()

                + ") OR (year   * 10000000000000 + " + "month  *   100000000000 + " + "day    *     1000000000 + " + "hour   *       10000000 + "
                + "minute *         100000 + " + "second *           1000 + " + "millisecond = " + Util.getSQLTime(key.getTime()) + " AND "
                + "type = " + key.getSource() + " AND " + "subtype > " + key.getType() + ')';
    }

    /**
     * One formatted activity message. Its fields are set at construction and never reassigned
     * here, and toString builds the text on each call with the enclosing class's lookups.
     */
    private class ActivityCell {
        private final short source;
        private String party;
        private short attribute;
        private short activity;
        private String change;
        private String user;

        ActivityCell(short source, String party, short attribute, short activity, String change, String user) {
            this.source = source;
            this.party = party;
            this.attribute = attribute;
            this.activity = activity;
            this.change = change;
            this.user = user;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            if (source == 1) {
                sb.append("G2 change to blender ").append(party).append(" : ");
            }
            else if (activity == 20) {
                sb.append("Blender ").append(party).append(" confirmed change : ");
            }
            else {
                sb.append("Blender ").append(party).append(" detected change : ");
            }

            if (user != null && !user.trim().isEmpty()) {
                sb.append(user.trim()).append(' ');
            }

            sb.append(getActivity(activity)).append(' ').append(getAttribute(attribute));

            if (source == 0 && ActivityData.isAlarmCode(attribute)) {
                sb.append(' ').append(change);
            }
            else {
                sb.append(' ').append(getMsg("to")).append(' ').append(change);
            }

            return sb.toString();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ActivityCell) {
                ActivityCell cell = (ActivityCell) obj;
                return source == cell.source && party.trim().equals(cell.party.trim()) && attribute == cell.attribute
                        && activity == cell.activity && change.trim().equals(cell.change.trim()) && user.trim().equals(cell.user.trim());
            }
            return false;
        }
    }

    /**
     * Only releases drive the pickers; the other mouse callbacks do nothing.
     */
    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    /**
     * Releasing on a date label opens its picker in the glass pane and disables the other label,
     * so only one picker is open at a time. Releasing on the glass pane closes the open picker and
     * copies its date into its label. A release from a picker that has already hidden itself
     * commits its date the same way and clears the glass pane.
     */
    public void mouseReleased(MouseEvent e) {
        Component source = e.getComponent();
        if (source == queryBegDateField && !begDatePanel.isVisible() && queryBegDateField.isEnabled()) {
            Container p = (Container) activityFrame.getGlassPane();
            p.addMouseListener(this);
            // Places the picker at the label's bottom-left corner in glass-pane coordinates.
            begDatePanel.setLocation(SwingUtilities.convertPoint(source, 0, source.getHeight(), p));
            // A null layout keeps the position set above.
            p.setLayout(null);
            p.add(begDatePanel);
            p.setVisible(true);
            begDatePanel.setVisible(true);
            queryEndDateField.setEnabled(false);
        }
        else if (source == queryEndDateField && !endDatePanel.isVisible() && queryEndDateField.isEnabled()) {
            Container p = (Container) activityFrame.getGlassPane();
            p.addMouseListener(this);
            endDatePanel.setLocation(SwingUtilities.convertPoint(source, 0, source.getHeight(), p));
            p.setLayout(null);
            p.add(endDatePanel);
            p.setVisible(true);
            endDatePanel.setVisible(true);
            queryBegDateField.setEnabled(false);
        }
        else if (source == activityFrame.getGlassPane()) {
            // The label left enabled belongs to the open picker.
            if (queryBegDateField.isEnabled()) {
                queryBegDateField.setText(begDatePanel.formatDate(dateFormatIndex));
            }
            else {
                queryEndDateField.setText(endDatePanel.formatDate(dateFormatIndex));
            }
            queryBegDateField.setEnabled(true);
            queryEndDateField.setEnabled(true);
            begDatePanel.setVisible(false);
            endDatePanel.setVisible(false);
            Container p = (Container) activityFrame.getGlassPane();
            p.setVisible(false);
            p.removeAll();
            p.removeMouseListener(this);
        }
        else if (source == begDatePanel && !begDatePanel.isVisible()) {
            queryBegDateField.setEnabled(true);
            queryBegDateField.setText(begDatePanel.formatDate(dateFormatIndex));
            begDatePanel.setVisible(false);
            queryEndDateField.setEnabled(true);
            Container p = (Container) activityFrame.getGlassPane();
            p.setVisible(false);
            p.removeAll();
            p.removeMouseListener(this);
        }
        else if (source == endDatePanel && !endDatePanel.isVisible()) {
            queryEndDateField.setEnabled(true);
            queryEndDateField.setText(endDatePanel.formatDate(dateFormatIndex));
            endDatePanel.setVisible(false);
            queryBegDateField.setEnabled(true);
            Container p = (Container) activityFrame.getGlassPane();
            p.setVisible(false);
            p.removeAll();
            p.removeMouseListener(this);
        }
    }

    /**
     * Routes button commands. Both QUERY buttons rerun loadRecords from the first page.
     */
    public void actionPerformed(ActionEvent evt) {
        if (QUERY.equals(evt.getActionCommand()))
            loadRecords();
        else if (NEXT.equals(evt.getActionCommand()))
            nextButton_Clicked();
        else if (PRINT.equals(evt.getActionCommand()))
            printButton_Clicked();
        else if (LIVE_RELOAD.equals(evt.getActionCommand()))
            loadLiveRecords();
        else if (LIVE_PRINT.equals(evt.getActionCommand()))
            printLiveButton_Clicked();
    }

    /**
     * Reloads the live table when a different machine is picked. Only the SELECTED half of a
     * change counts, so one pick causes one reload.
     */
    public void itemStateChanged(ItemEvent evt) {
        if (evt.getSource() == liveBlenderChoice && evt.getStateChange() == ItemEvent.SELECTED) {
            if (suppressLiveBlenderEvents) {
                return;
            }
            loadLiveRecords();
        }
    }

    /**
     * Stores the connection and, when it has a server, reads eod and fills the machine lists. Live
     * rows load when toggle shows the frame.
     */
    public void setRemoteServer(ServerConnection conn) {
        this.clientId = conn.clientId;
        this.remoteServer = conn.server;
        if (remoteServer != null) {
            loadEod();
            loadBlenderChoices();
        }
    }

    /**
     * Dispatches by database code. Updates for code 14 add a live row, and modifications for code
     * 0 reload the machine lists. Updates for code 7 to setup key 5 reset eod as loadEod does.
     * Updates for code 10001 to setup key 4 change the units, and to key 1 the date format.
     */
    public void databaseActionPerformed(DatabaseAction action) {
        int code = action.getDatabaseCode();

        if (code == 14) {
            if (action.getMethod().isUpdate()) {
                activityEvent((ActivityKey) action.getKey(), (ActivityData) action.getData());
            }
        }
        else if (code == 0) {
            if (action.getMethod().isModification()) {
                loadBlenderChoices();
            }
        }
        else if (code == 7) {
            if (action.getMethod().isUpdate()) {
                SetupKey sKey = (SetupKey) action.getKey();
                SetupData data = (SetupData) action.getData();
                if (sKey.getId() == 5) {
                    // Uses the same multiply-by-60000 conversion as loadEod.
                    eod = data.getL() * 60000L;
                }
            }
        }
        else if (code == 10001) {
            if (action.getMethod().isUpdate()) {
                SetupKey sKey = (SetupKey) action.getKey();
                SetupData data = (SetupData) action.getData();
                if (sKey.getId() == 4) {
                    updateUnits(data.getInt());
                } else if (sKey.getId() == 1) {
                    dateFormatIndex = data.getInt();
                    // Redraws both labels in the new format.
                    queryBegDateField.setText(begDatePanel.formatDate(dateFormatIndex));
                    queryEndDateField.setText(endDatePanel.formatDate(dateFormatIndex));
                }
            }
        }
    }

    /**
     * Every translated text in this screen comes from G2Client.getText with the fixed id 36.
     */
    private static String getMsg(String msg) {
        return G2Client.getText((short) 36, msg);
    }
}
