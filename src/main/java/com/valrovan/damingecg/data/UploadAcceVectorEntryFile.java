/*
 * Packs one minute of accelerometer samples into a gzip-compressed binary payload, using the uid,
 * dataType, minuteData and bytesData fields it inherits from UploadFile. The constructor copies
 * the caller's samples into its own list. getBytes returns bytesData when set; otherwise it
 * encodes the list again on each call and does not store the result.
 */
package com.valrovan.damingecg.data;

import com.valrovan.damingecg.utils.DateUtilSDF;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class UploadAcceVectorEntryFile extends UploadFile {

	protected List<AccelVector>	dataList;

	public UploadAcceVectorEntryFile(String uid, String dataType, String time, List<AccelVector> p) {
		super();

		this.uid = uid;
		this.dataType = dataType;
		this.minuteData = time;
		// A null input gives an empty list rather than null, so encoding still writes the header.
		this.dataList = new ArrayList<AccelVector>(null != p ? p.size() : 0);

		if (null != p) {
			for (int i = 0; i < p.size(); i++) {
				dataList.add(p.get(i));
			}
		}

	}

	@Override
	public byte[] getBytes() {
		if (bytesData == null) {
			return convertListToBytes();
		}

		return bytesData;
	}

	private byte[] convertListToBytes() {
		// Stays null if any step fails, because the catch swallows every exception, including an
		// unparseable minuteData.
		byte[] data = null;
		ByteArrayOutputStream bao = null;
		GZIPOutputStream gzos = null;
		try {
			bao = new ByteArrayOutputStream();
			gzos = new GZIPOutputStream(bao);
			DataOutputStream os = new DataOutputStream(new BufferedOutputStream(gzos));
			// header: two marker ints, then the start time of the minute
			os.writeInt(Integer.MAX_VALUE);
			os.writeInt(Integer.MAX_VALUE);
			// Appends 00 seconds, so minuteData must be in yyyyMMddHHmm form.
			Date when = DateUtilSDF.parse(this.minuteData +"00", "yyyyMMddHHmmss");
			os.writeLong(when.getTime());

			if (os != null) {
				// Each sample adds three big-endian ints, 12 bytes, so n samples give 16 + 12n
				// bytes before compression; startXSeq and timestamp are not written.
				for (AccelVector ae : dataList) {
					os.writeInt(ae.acceX);
					os.writeInt(ae.acceY);
					os.writeInt(ae.acceZ);
				}
			}
			os.flush();
			// finish writes the gzip trailer, so the array taken next is a complete gzip stream.
			gzos.finish();
			data = bao.toByteArray();
		} catch (Exception ex) {
		} finally {
			if (gzos != null) {
				try {
					gzos.close();
				} catch (IOException e) {
					e.printStackTrace();
					data = null;
				}
			}
			if (bao != null) {
				try {
					bao.close();
				} catch (IOException e) {
					e.printStackTrace();
					data = null;
				}
			}
		}

		return data;
	}

}
