/*
 * Decodes meter packets. parseStatus reads the unit, the decimal places and, for some models,
 * temperature range settings; parsePressure then turns a live packet into a MeasurementUpdate
 * using that state. parsePressure therefore needs a successful parseStatus first. Because
 * parseStatus resets before validating, a rejected status leaves no unit, and pressure parsing
 * fails until a valid status arrives.
 */
package app.ui2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PressureStatusParser {
	/**
	 * Indexed by the unit byte of a status packet; null slots and indices past the end are
	 * rejected as unsupported.
	 */
	public static final String[] UNIT_NAMES={"kPa","psi","kgf/cm²","bar","MPa","mH₂O","mbar","Pa","cmH₂O","mmHg","Torr",null,null,null,null,"inHg","inH₂O","inWC","mTorr","atm","mmH₂O","cmHg"};
	
	public final String deviceModel;
	
	public String unitName;
	public int decimals,rangeMode=-1,rangeDecimals=-1,rangeType=-1;
	public boolean extended;
	
	public PressureStatusParser(final String model){deviceModel=model==null?"":model;}
	
	public static boolean isStatusPacket(final String model,final byte[] payload){
		// For MD-S261, a 20- or 22-byte packet starting with 4 carries pressure together with
		// status data; parsePressure accepts it besides types 0 and 2.
		return "MD-S261".equals(model)&&(payload.length==20||payload.length==22)&&(payload[0]&0xff)==4;
	}
	
	public final void parseStatus(final byte[] payload){
		reset();
		if(payload.length<3)Failures.throwIllegalArgument("Statuspaket ist kürzer als 3 Bytes.");
		final int unit=payload[1]&0xff,decimals=payload[2]&0xff;
		if(unit>=UNIT_NAMES.length||UNIT_NAMES[unit]==null)Failures.throwWithValue(unit,"Nicht unterstützte Druckeinheit: ");
		// Capping decimals at 5 limits the divisor to at most 10^5.
		if(decimals>5)Failures.throwWithValue(decimals,"Nicht unterstützte Dezimalstellen: ");
		unitName=UNIT_NAMES[unit];this.decimals=decimals;
		if(("MD-S211".equals(deviceModel)||"MD-S261".equals(deviceModel))&&payload.length>=5){
			final int rMode=payload[3]&0xff,rDecimals=payload[4]&0xff;
			// Range settings are kept only for modes 11, 12 or 14 with at most 5 decimals.
			// Otherwise they stay -1 and parsePressure skips temperature and humidity.
			if((rMode==11||rMode==12||rMode==14)&&rDecimals<=5){rangeMode=rMode;rangeDecimals=rDecimals;}
		}
		// extended is true only for a 10-byte packet whose first byte is 1.
		if("MD-S261".equals(deviceModel)&&payload.length>=10){rangeType=payload[5]&0xff;extended=payload.length==10&&payload[0]==1;}
	}
	
	public final MeasurementUpdate parsePressure(final byte[] payload,final long timestamp){
		if(payload.length<14)Failures.throwIllegalArgument("Druckpaket ist kürzer als 14 Bytes.");
		final int packetType=payload[0]&0xff;
		final boolean statusPressure=isStatusPacket(deviceModel,payload);
		if(packetType!=0&&packetType!=2&&!statusPressure)Failures.throwWithValue(packetType,"Nicht unterstützter Live-Datentyp: ");
		if(unitName==null)Failures.throwIllegalState("Gültiger Einheitenstatus fehlt. Messwert bleibt leer.");
		final ByteBuffer buffer=ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
		// Value, minimum and maximum are little-endian 32-bit ints at offsets 2, 6 and 10, divided
		// by 10^decimals; raw 12345 with 2 decimals gives 123.45.
		final int valueRaw=buffer.getInt(2),minRaw=buffer.getInt(6),maxRaw=buffer.getInt(10);
		if(minRaw==maxRaw)Failures.throwIllegalArgument("Messbereich hat keine Spanne.");
		// An MD-S211 type-2 packet may report minimum 0 with a negative maximum. This pair is
		// allowed, the returned minimum and maximum are reordered, and the values in raw order are
		// passed as well.
		final boolean negativeMaximum="MD-S211".equals(deviceModel)&&packetType==2&&payload.length>=16&&minRaw==0&&maxRaw<0;
		if(minRaw>maxRaw&&!negativeMaximum)Failures.throwIllegalArgument("Messbereichsgrenzen sind vertauscht.");
		final double scale=Math.pow(10,decimals);
		final boolean packetWithTemperature=("MD-S211".equals(deviceModel)&&packetType==2)||"MD-S261".equals(deviceModel);
		Double temperature=null;
		// Temperature is a 16-bit value at offset 14, signed for MD-S261 and unsigned for MD-S211,
		// where values from 32768 up are dropped. Raw 235 with 1 range decimal gives 23.5, and
		// mode 12 converts from Fahrenheit, so 77.0 becomes 25.0.
		if(packetWithTemperature&&payload.length>=16&&rangeMode>=0&&rangeDecimals>=0){
			final int rawTemperature=buffer.getShort(14);
			final int signedTemperature="MD-S261".equals(deviceModel)?rawTemperature:rawTemperature&0xFFFF;
			if("MD-S261".equals(deviceModel)||signedTemperature<32768){
				temperature=signedTemperature/Math.pow(10,rangeDecimals);
				if(rangeMode==12)temperature=(temperature-32)/1.8;
			}
		}
		Double humidity=null;
		if(statusPressure&&rangeMode>=0&&rangeDecimals>=0){
			// Humidity is in tenths of a percent and is read in one of two ways. Range type 3
			// reads a 32-bit int at offset 16, and an extended 22-byte packet reads an unsigned
			// 16-bit value at offset 20. For example, 455 gives 45.5, and values above 1000 are
			// dropped, as are values below 0 or equal to 0 respectively.
			if(rangeType==3){
				final int rawHumidity=buffer.getInt(16);
				if(rawHumidity>=0&&rawHumidity<=1000)humidity=rawHumidity/10.0;
			}else if(extended&&payload.length==22){
				final int rawHumidity=Short.toUnsignedInt(buffer.getShort(20));
				if(rawHumidity>0&&rawHumidity<=1000)humidity=rawHumidity/10.0;
			}
		}
		return new MeasurementUpdate(valueRaw/scale,Math.min(minRaw,maxRaw)/scale,Math.max(minRaw,maxRaw)/scale,unitName,decimals,timestamp,temperature,minRaw/scale,maxRaw/scale,valueRaw,minRaw,maxRaw,humidity);
	}
	
	public final void reset(){unitName=null;decimals=0;rangeMode=-1;rangeDecimals=-1;rangeType=-1;extended=false;}
}
