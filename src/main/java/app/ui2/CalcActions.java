/*
 * Runs the gauge calculator's button, spinner and dialog actions against a shared
 * GaugeCalculatorView, one action code per instance. Most branches read a widget, store the choice
 * through screen.settings and call refreshView so the display recalculates. The other branches
 * open dialogs: a source picker, a unit glossary and a scrollable conversion matrix. The matrix
 * dialog is kept in screen.dialog, which stops it from being opened twice. Its close button is
 * another instance with code 9, which dismisses whatever screen.dialog holds.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * The action code fixed at construction picks the branch that each run call executes.
 */
public final class CalcActions implements Runnable {
        public final GaugeCalculatorView screen;
        /**
         * Codes 0 to 16 have their own branch. Any other value runs the geometry-spinner branch at
         * the end.
         */
        public final int action;

        public CalcActions(GaugeCalculatorView screen, int action) {
            this.screen = screen;
            this.action = action;
        }

        @Override
        public final void run() {
            switch (action) {
                case 0:
                    // Wertquelle wählen: manuelle Eingabe oder eine der verfügbaren Messwertquellen.
                    screen.reloadSources();
                    // The copy is taken after reloadSources. Label i + 1 maps to list index i
                    // because slot 0 is manual entry, and the listener receives this same snapshot
                    // so its order matches the labels.
                    ArrayList<LiveReading> sourcesList = new ArrayList<>(screen.sourceList);
                    String[] sourceLabels = new String[sourcesList.size() + 1];
                    sourceLabels[0] = Strings.localize("Manuelle Eingabe");
                    // Manual entry is preselected when no source is set. A stored source id that
                    // matches no listed source leaves checked at -1, so the list opens with
                    // nothing selected.
                    int checked = screen.sourceName.isEmpty() ? 0 : -1;
                    for (int i = 0; i < sourcesList.size(); i += 1) {
                        LiveReading source = sourcesList.get(i);
                        // Sources without a current value are still offered, but with a waiting
                        // suffix appended to their label.
                        sourceLabels[i + 1] = source.label + (source.live ? "" : Strings.localize(" · warte auf Messwert"));
                        if (source.id.equals(screen.sourceName)) checked = i + 1;
                    }
                    // The dialog theme follows the app's dark-mode setting; the matrix dialog
                    // below does the same.
                    new AlertDialog.Builder(screen.activity, screen.settings.isDarkMode() ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert)
                            .setTitle(Strings.localize("Wertquelle auswählen"))
                            .setSingleChoiceItems(sourceLabels, checked, new DialogChoiceListener(screen, sourcesList, 1))
                            .setNegativeButton(Strings.localize("Abbrechen"), null)
                            .show();
                    break;
                case 1:
                    // Seitenfaktor wird sofort gespeichert; die Anzeige erfährt die neue Berechnungsart.
                    screen.settings.setBoolean("calcRodSide", screen.loadSideSpinner.getSelectedItemPosition() == 1);
                    screen.refreshView();
                    break;
                case 2:
                    // Einheiten tauschen; manuell eingegebene Werte werden dabei in die neue Einheit umgerechnet.
                    screen.settings.setBoolean("calcUnitsExplicit", true);
                    // Both unit names are read before the spinners change, because the swap below
                    // overwrites both selections.
                    String oldFrom = GaugeCalculatorView.selectedItemText(screen.fromUnitSpinner);
                    String oldTo = GaugeCalculatorView.selectedItemText(screen.toUnitSpinner);
                    // Only manually entered values are converted. While a measurement source is
                    // selected, the fields are left as they are.
                    if (screen.sourceName.isEmpty()) {
                        EditText[] fields = new EditText[]{screen.pressureInput, screen.lowerInput, screen.upperInput};
                        for (EditText field : fields) {
                            // A field whose text cannot be parsed throws IllegalArgumentException.
                            // It is skipped and keeps its old text, while the other fields are
                            // still converted.
                            try {
                                // The value is converted from the old input unit to the old output
                                // unit, which becomes the new input unit after the swap, so the
                                // quantity shown stays the same. For example, 2 with bar as input
                                // and psi as output becomes about 29.0075.
                                double converted = PressureUnits.convertBetweenUnits(GaugeCalculatorView.parseInput(field), oldFrom, oldTo);
                                double safe = GaugeCalculatorView.toFiniteValue(converted);
                                // stripTrailingZeros with toPlainString gives "5" for 5.0 and
                                // "0.0001" for 1.0E-4, never exponent notation.
                                screen.setTextAndStore(field, BigDecimal.valueOf(safe).stripTrailingZeros().toPlainString());
                            } catch (IllegalArgumentException ignored) {
                            }
                        }
                    }
                    // The spinners are swapped only after the fields are converted, and
                    // refreshView then recalculates with the new pair.
                    GaugeCalculatorView.selectSpinnerItem(screen.fromUnitSpinner, oldTo);
                    GaugeCalculatorView.selectSpinnerItem(screen.toUnitSpinner, oldFrom);
                    screen.refreshView();
                    break;
                case 3:
                    // Sie wählen, welche Rechnung angezeigt wird.
                    screen.analogMode = !screen.analogMode;
                    screen.settings.setBoolean("calcAnalog", screen.analogMode);
                    // The label is chosen from the mode value after the toggle, so it always
                    // matches the stored calcAnalog flag.
                    screen.analogToggleButton.setText(Strings.localize(screen.analogMode ? "Analog → Digital" : "Digital → Analog"));
                    screen.refreshView();
                    break;
                case 4:
                    // This follows the same pattern as the analog toggle: flip the flag, store it,
                    // relabel the button, recalculate.
                    screen.dualScale = !screen.dualScale;
                    screen.settings.setBoolean("calcDual", screen.dualScale);
                    screen.doubleScaleButton.setText(Strings.localize(screen.dualScale ? "Doppelskala an" : "Doppelskala aus"));
                    screen.refreshView();
                    break;
                case 5:
                    // Eingabeeinheit wird sofort gespeichert und berechnet.
                    String inputUnit = GaugeCalculatorView.selectedItemText(screen.fromUnitSpinner);
                    AppPreferences inputPreferences = screen.settings;
                    // The stored value defaults to the current selection. With nothing stored yet,
                    // the units are therefore not marked explicit, and only a real change from a
                    // stored unit sets the flag.
                    if (!inputUnit.equals(inputPreferences.prefs.getString("calcInputUnit", inputUnit))) {
                        inputPreferences.setBoolean("calcUnitsExplicit", true);
                    }
                    // The unit is stored on every call, whether it changed or not.
                    inputPreferences.setSetting("calcInputUnit", inputUnit);
                    screen.refreshView();
                    break;
                case 6:
                    // This mirrors the input-unit branch for the output spinner and the
                    // calcOutputUnit key.
                    String outputUnit = GaugeCalculatorView.selectedItemText(screen.toUnitSpinner);
                    AppPreferences outputPreferences = screen.settings;
                    if (!outputUnit.equals(outputPreferences.prefs.getString("calcOutputUnit", outputUnit))) {
                        outputPreferences.setBoolean("calcUnitsExplicit", true);
                    }
                    outputPreferences.setSetting("calcOutputUnit", outputUnit);
                    screen.refreshView();
                    break;
                case 7:
                    // Normgenauigkeiten bleiben feste Richtklassen; nur „Eigene“ darf Werte ändern.
                    int accuracyIndex = screen.accuracyClassSpinner.getSelectedItemPosition();
                    // Index 11 is the custom entry, and the custom input row is visible only while
                    // it is selected.
                    screen.customAccuracyRow.setVisibility(accuracyIndex == 11 ? View.VISIBLE : View.GONE);
                    // A preset index copies its value from ACCURACY_CLASS_VALUES into the custom
                    // field and stores it. The field therefore holds the value of the chosen class
                    // even while it is hidden.
                    if (accuracyIndex < 11) screen.setTextAndStore(screen.customAccuracyInput, GaugeCalculatorView.ACCURACY_CLASS_VALUES[accuracyIndex]);
                    screen.refreshView();
                    break;
                case 8:
                    // Erklärt jede Druckeinheit und zeigt ihren Wert in bar.
                    ScrollView unitScroller = new ScrollView(screen.activity);
                    LinearLayout unitLayout = screen.createColumn();
                    unitLayout.setPadding(screen.dp(18), screen.dp(10), screen.dp(18), screen.dp(16));
                    unitScroller.addView(unitLayout);
                    for (String unit : PressureUnits.getUnitSymbols()) {
                        screen.addLabel(unitLayout, unit, 19, true);
                        // A symbol not listed here falls back to the generic unknown-unit text, so
                        // new symbols still appear in the list.
                        String explanation = switch (unit) {
                            case "bar" -> "Bar: 100.000 Pascal.";
                            case "mbar" -> "Millibar: 0,001 bar. Gleich groß wie ein Hektopascal.";
                            case "hPa" -> "Hektopascal: 100 Pascal.";
                            case "kPa" -> "Kilopascal: 1.000 Pascal.";
                            case "MPa" -> "Megapascal: 1.000.000 Pascal, entspricht 10 bar.";
                            case "Pa" -> "Pascal: SI-Einheit. Ein Newton je Quadratmeter.";
                            case "\u00b5bar" -> "Mikrobar: ein Millionstel bar. 1 \u00b5bar = 0,1 Pascal.";
                            case "psi" -> "Pound-force per square inch: Kraft pro Quadratzoll.";
                            case "ksi" -> "Kilopound-force je Quadratzoll: 1.000 psi. Für hohe Drücke und technische Spannungen.";
                            case "atm" -> "Physikalische Atmosphäre: 101.325 Pascal.";
                            case "kg/cm²", "kgf/cm²" -> "Kilogrammkraft je Quadratzentimeter. Gemeint ist kgf/cm², keine Masse in Kilogramm. 1 kgf/cm² = 0,980665 bar.";
                            case "Torr" -> "Torr: 1/760 der physikalischen Atmosphäre.";
                            case "mTorr" -> "Millitorr: ein Tausendstel Torr; 1 Torr entspricht 1/760 Atmosphäre.";
                            case "mmHg", "cmHg", "inHg" -> "Quecksilbersäule: konventioneller Bezugswert. Nicht temperaturabhängig korrigiert.";
                            case "mmH₂O", "cmH₂O", "mH₂O", "ftH₂O", "inH₂O" -> "Wassersäule: konventioneller Bezugswert mit Normfallbeschleunigung. Nicht temperaturabhängig korrigiert. 1 ftH₂O = 12 inH₂O.";
                            case "N/mm²" -> "Newton je Quadratmillimeter: zahlenmäßig identisch mit MPa. 1 N/mm² = 10 bar.";
                            default -> "Unbekannte Druckeinheit.";
                        };
                        screen.addLabel(unitLayout, Strings.localize(explanation), 14, false);
                        // The bar value comes from convertToBar and not from the explanation text,
                        // so it always follows PressureUnits.
                        screen.addLabel(unitLayout, "1 " + unit + " = " + GaugeCalculatorView.formatPrecise(PressureUnits.convertToBar(1.0, unit)) + " bar", 14, true);
                        screen.addSpacer(unitLayout, 12);
                    }
                    new AlertDialog.Builder(screen.activity, screen.settings.isDarkMode() ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert)
                            .setTitle(Strings.localize("Einheiten und ihre Bedeutung"))
                            .setView(unitScroller)
                            .setPositiveButton(Strings.localize("Schließen"), null)
                            .show();
                    break;
                case 9:
                    // This dismisses whatever dialog screen.dialog holds. The matrix dialog's
                    // close button is built with this code.
                    screen.dialog.dismiss();
                    break;
                case 10:
                    // Umrechnungsmatrix nur öffnen, wenn sie nicht schon angezeigt wird;
                    // Kopfzeile und erste Spalte scrollen mit den Werten mit.
                    AppPreferences matrixPreferences = screen.settings;
                    Activity matrixActivity = screen.activity;
                    Dialog openDialog = screen.dialog;
                    // A matrix that is still showing blocks a second one, while a null or
                    // dismissed dialog lets a new one be built.
                    if (openDialog == null || !openDialog.isShowing()) {
                        String[] units = PressureUnits.getUnitSymbols();
                        LinearLayout matrixLayout = screen.createColumn();
                        matrixLayout.setPadding(screen.dp(10.0F), screen.dp(10.0F), screen.dp(10.0F), screen.dp(8.0F));
                        matrixLayout.setBackground(screen.roundedBackground(matrixPreferences.getSurfaceColor(), matrixPreferences.getBorderColor(), 18));
                        screen.addLabel(matrixLayout, Strings.localize("Umrechnungsmatrix"), 21, true);
                        screen.addLabel(matrixLayout,
                                Strings.localize("Links: Ausgangseinheit. Oben: Zieleinheit. Eine Zelle antippen, dann bleiben Zeile und Spalte markiert."),
                                12, false);
                        View selectionLabel = screen.addLabel(matrixLayout, "1 bar = 1 bar", 17, true);
                        selectionLabel.setContentDescription(Strings.localize("Gewählte Matrixumrechnung"));
                        // Cell sizes grow with the font scale but never shrink below the base
                        // size. A scale of 1.3 gives a 93.6 dp cell width, and 0.85 keeps 72 dp.
                        int cellWidth = screen.dp(Math.max(1.0F, matrixPreferences.getFontScale()) * 72.0F);
                        int headerWidth = screen.dp(Math.max(1.0F, matrixPreferences.getFontScale()) * 70.0F);
                        int cellHeight = screen.dp(Math.max(1.0F, matrixPreferences.getFontScale()) * 44.0F);
                        // Row 0 and column 0 hold the captions, so the value for from-unit i and
                        // to-unit j sits at cells[i + 1][j + 1]. Only the first 21 symbols are
                        // laid out, so getUnitSymbols must return at least 21.
                        TextView[][] cells = new TextView[22][22];
                        // The header row holds the corner cell, which does not scroll, and a
                        // horizontally scrolling strip of target-unit captions that takes the
                        // remaining width.
                        LinearLayout headerRow = new LinearLayout(matrixActivity);
                        matrixLayout.addView(headerRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cellHeight));
                        cells[0][0] = screen.createCaption(Strings.localize("1 Einheit →"), true);
                        cells[0][0].setContentDescription(Strings.localize("Feste Matrixecke"));
                        headerRow.addView(cells[0][0], new LinearLayout.LayoutParams(headerWidth, cellHeight));
                        HorizontalScrollView headerScroller = new HorizontalScrollView(matrixActivity);
                        headerScroller.setHorizontalScrollBarEnabled(false);
                        headerScroller.setContentDescription(Strings.localize("Fester Matrixkopf"));
                        LinearLayout headerCells = new LinearLayout(matrixActivity);
                        headerScroller.addView(headerCells, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, cellHeight));
                        headerRow.addView(headerScroller, new LinearLayout.LayoutParams(0, cellHeight, 1.0F));
                        // The body row fills the remaining height. It holds a vertical strip of
                        // source-unit captions beside the values, which sit in a vertical scroller
                        // wrapping a horizontal scroller around the table.
                        LinearLayout bodyRow = new LinearLayout(matrixActivity);
                        matrixLayout.addView(bodyRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
                        ScrollView rowHeaderScroller = new ScrollView(matrixActivity);
                        rowHeaderScroller.setVerticalScrollBarEnabled(false);
                        rowHeaderScroller.setContentDescription(Strings.localize("Feste Matrixzeilen"));
                        LinearLayout rowHeaders = screen.createColumn();
                        rowHeaderScroller.addView(rowHeaders);
                        bodyRow.addView(rowHeaderScroller, new LinearLayout.LayoutParams(headerWidth, LinearLayout.LayoutParams.MATCH_PARENT));
                        ScrollView valuesVertical = new ScrollView(matrixActivity);
                        valuesVertical.setContentDescription(Strings.localize("Matrixwerte vertikal"));
                        valuesVertical.setFillViewport(false);
                        bodyRow.addView(valuesVertical, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F));
                        HorizontalScrollView valuesHorizontal = new HorizontalScrollView(matrixActivity);
                        valuesHorizontal.setContentDescription(Strings.localize("Matrixwerte horizontal"));
                        TableLayout valueTable = new TableLayout(matrixActivity);
                        valuesHorizontal.addView(valueTable, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        valuesVertical.addView(valuesHorizontal, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        // Each pass adds the same unit as a target caption in the header strip and
                        // as a source caption in the row headers, so both captions follow the
                        // table's order.
                        for (int unitIndex = 0; unitIndex < 21; unitIndex++) {
                            cells[0][unitIndex + 1] = screen.createCaption(units[unitIndex], true);
                            cells[0][unitIndex + 1].setContentDescription(Strings.localize("Zieleinheit ") + units[unitIndex]);
                            headerCells.addView(cells[0][unitIndex + 1], new LinearLayout.LayoutParams(cellWidth, cellHeight));
                            cells[unitIndex + 1][0] = screen.createCaption(units[unitIndex], true);
                            cells[unitIndex + 1][0].setContentDescription(Strings.localize("Ausgangseinheit ") + units[unitIndex]);
                            rowHeaders.addView(cells[unitIndex + 1][0], new LinearLayout.LayoutParams(headerWidth, cellHeight));
                        }
                        // One selection array is shared by the updater and by every click and key
                        // listener, so a change made through one is seen by all. It starts at the
                        // first row and first column.
                        int[] selection = {0, 0};
                        MatrixUpdater highlight = new MatrixUpdater(screen, units, selection, cells, selectionLabel, 1);
                        // Each cell shows what 1 of the row unit equals in the column unit. Each
                        // cell gets its own from and to indexes for clicks, while the key listener
                        // also gets the scrollers and cell sizes.
                        for (int from = 0; from < 21; from++) {
                            TableRow row = new TableRow(matrixActivity);
                            for (int to = 0; to < 21; to++) {
                                TextView cell = screen.createCaption(GaugeCalculatorView.formatPrecise(PressureUnits.convertBetweenUnits(1.0, units[from], units[to])), false);
                                cells[from + 1][to + 1] = cell;
                                row.addView(cell, new TableRow.LayoutParams(cellWidth, cellHeight));
                                cell.setFocusable(true);
                                cell.setContentDescription("1 " + units[from] + " in " + units[to]);
                                cell.setOnClickListener(new MatrixCellClickListener(selection, from, to, highlight));
                                cell.setOnKeyListener(new GridKeyListener(selection, units, highlight, valuesHorizontal, cellWidth, valuesVertical, cellHeight));
                            }
                            valueTable.addView(row);
                        }
                        // The horizontal value and header scrollers each get a listener aimed at
                        // the other. The vertical value scroller and the row-header scroller are
                        // paired the same way, with 0 and 1 marking the direction.
                        valuesHorizontal.setOnScrollChangeListener(new ScrollSyncListener(headerScroller, 0));
                        headerScroller.setOnScrollChangeListener(new ScrollSyncListener(valuesHorizontal, 1));
                        valuesVertical.setOnScrollChangeListener(new ScrollLinkListener(rowHeaderScroller, 0));
                        rowHeaderScroller.setOnScrollChangeListener(new ScrollLinkListener(valuesVertical, 1));
                        // The dialog is stored before the close button is built, so code 9
                        // dismisses this new dialog.
                        screen.dialog = new Dialog(matrixActivity, matrixPreferences.isDarkMode() ? android.R.style.Theme_Material_Dialog_NoActionBar : android.R.style.Theme_Material_Light_Dialog_NoActionBar);
                        // The title feature has to be requested before setContentView, because
                        // Android rejects feature requests once content has been added.
                        screen.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        matrixLayout.addView(screen.createButton(Strings.localize("Schließen"), new CalcActions(screen, 9)), GaugeCalculatorView.matchParentParams());
                        screen.dialog.setContentView(matrixLayout);
                        screen.dialog.show();
                        // The window is sized after show, at 98 % of the width and 92 % of the
                        // height of the current window bounds. For example, 1080 × 2400 gives 1058
                        // × 2208. The transparent window background lets the rounded layout
                        // background show.
                        Rect bounds = matrixActivity.getWindowManager().getCurrentWindowMetrics().getBounds();
                        Window window = screen.dialog.getWindow();
                        if (window != null) {
                            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            window.setLayout(Math.round(bounds.width() * 0.98F), Math.round(bounds.height() * 0.92F));
                        }
                        // The updater runs once after show, with the selection still at its start
                        // value.
                        highlight.run();
                    }
                    break;
                case 11:
                    // Codes 11 to 14 delegate to static helpers of GaugeCalculatorView without
                    // touching settings here.
                    GaugeCalculatorView.selectPressureMode(screen);
                    break;
                case 12:
                    GaugeCalculatorView.selectHydraulicMode(screen);
                    break;
                case 13:
                    GaugeCalculatorView.copy(screen);
                    break;
                case 14:
                    GaugeCalculatorView.share(screen);
                    break;
                case 15:
                    // Position 1 of the direction spinner stores reverse as true, and any other
                    // position stores false.
                    screen.settings.setBoolean("calcReverse", screen.directionSpinner.getSelectedItemPosition() == 1);
                    screen.refreshView();
                    break;
                case 16:
                    // The force unit is stored as the spinner's displayed text, not as a position.
                    screen.settings.setSetting("calcForceUnit", GaugeCalculatorView.selectedItemText(screen.forceUnitSpinner));
                    screen.refreshView();
                    break;
                default:
                    // Every action code not matched above lands here and stores whether geometry
                    // position 1 is selected.
                    screen.settings.setBoolean("calcAreas", screen.geometrySpinner.getSelectedItemPosition() == 1);
                    screen.refreshView();
                    break;
            }
        }
    }
