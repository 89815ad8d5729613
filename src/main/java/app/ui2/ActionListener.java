/*
 * Runnable bound to a DeviceSettingsPanel and an action index, which maps each index to one panel
 * call. Index 0 reads the settings, and index 1 runs a SettingsRecord with code 6 directly.
 * Indices 2 to 5, and the default branch for any other value, wrap a SettingsRecord in
 * confirmAction with a localized title and message, so the device command is sent only after the
 * user confirms.
 */
package app.ui2;

public final class ActionListener implements Runnable {
    public final int action; public final DeviceSettingsPanel host;
    public ActionListener(DeviceSettingsPanel host,int action){this.action=action;this.host=host;}
    @Override public final void run(){
        // Only action 4 and the default branch create their record with true as the second
        // argument. Their messages also start with the device unit, and action 4 adds the point id
        // with every colon removed; for example, "AB:CD" is shown as "ABCD". The localized text
        // that follows begins with the closing parenthesis.
        DeviceSettingsPanel h=this.host;switch(this.action){case 0:h.readSettings();break;case 1:h.runAction(SettingsRecord.create(6,false));break;case 2:h.confirmAction(Strings.localize("Interne Aufzeichnung starten?"),Strings.localize("Das Manometer zeichnet mit seinem vorhandenen Speicherintervall auf. Die App-Aufnahme bleibt davon getrennt."),SettingsRecord.create(7,false));break;case 3:h.confirmAction(Strings.localize("Interne Aufzeichnung stoppen?"),Strings.localize("Die laufende Aufzeichnung im Manometer wird beendet."),SettingsRecord.create(8,false));break;case 4:h.confirmAction(Strings.localize("Alle Einträge im Manometer löschen?"),h.device.unit+" ("+h.device.pointId.replace(":","")+Strings.localize("): Alle im Gerät gespeicherten Einträge werden unwiderruflich gelöscht. Zuvor benötigte Daten mit der Web-App/Hersteller-App exportieren und prüfen. Die Aufzeichnung muss gestoppt sein. Lokale App-Berichte bleiben erhalten."),SettingsRecord.create(11,true));break;case 5:h.confirmAction(Strings.localize("Gerätezeit ändern?"),Strings.localize("Die lokale Kalenderzeit dieses Handys wird gesendet. Das Protokoll bietet keine fachliche Rücklesebestätigung. Uhrzeit anschließend am Gerät prüfen."),SettingsRecord.create(5,false));break;default:h.confirmAction(Strings.localize("Ist das Manometer drucklos?"),h.device.unit+Strings.localize(": Nur bei sicher drucklosem Sensor fortfahren. Dieser Befehl verändert den Nullpunkt. Der fachliche Ergebniscode ist nicht eindeutig dokumentiert; Display und folgenden Messwert selbst prüfen."),SettingsRecord.create(10,true));}
    }
}
