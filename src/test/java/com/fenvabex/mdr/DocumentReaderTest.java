package com.fenvabex.mdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;

import org.robolectric.RuntimeEnvironment;

import app.ocr.mrz.MrzParser2;
import com.fenvabex.mdr.data.model.MDRLicenseConfig;
import com.fenvabex.mdr.enums.DocumentType;
import com.fenvabex.mdr.enums.FeedbackStatus;
import com.fenvabex.mdr.handler.DocumentScanStateListener;
import com.fenvabex.mdr.ocr.MDRMRZResult;
import com.fenvabex.mdr.scanner.MDRScannerView;
import ocrmodel.OcrTextLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The document reader run from its public entry (nothing in the app calls it), and its MRZ rules. */
@RunWith(RobolectricTestRunner.class)
public class DocumentReaderTest {

    private static final String TD3_LINE1 = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<";
    private static final String TD3_LINE2 = "L898902C36UTO7408122F1204159ZE184226B<<<<<10";

    @Test
    public void readerWithoutLicenceRefusesToScan() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> initialisation = new ArrayList<>();
        DocumentReaderSDK.INSTANCE.initializeDocumentReader(context, new MDRLicenseConfig(""),
                (success, message) -> initialisation.add(success + " " + message));
        assertEquals(List.of("false INVALID_CONFIGURATION"), initialisation);

        DocumentReaderSDK.INSTANCE.setMdrScannerView(new MDRScannerView(context));
        List<String> completion = new ArrayList<>();
        DocumentReaderSDK.INSTANCE.showDocumentReader(context, DocumentType.PASSPORT, false, false, null,
                new DocumentScanStateListener() {
                    public void feedbackMessage(String message) { }
                    public void onImageCaptured(android.graphics.Bitmap image, DocumentType type, int steps) { }
                    public void onStateChange(DocumentType type, int state) { }
                },
                (status, output, message) -> completion.add(status + " " + output + " " + message));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(FeedbackStatus.ERROR
                + " null The sdk is not initialized, initialize sdk before showing document reader."), completion);
        assertFalse(DocumentReaderSDK.INSTANCE.getDocumentReaderIsReady());
    }

    @Test
    public void passportMrzIsParsedAndWrongCheckDigitRejected() {
        MDRMRZResult valid = new MrzParser2().parsePassport(lines(TD3_LINE1, TD3_LINE2));
        assertEquals("P UTO ERIKSSON ANNA MARIA L898902C3 UTO 1974-08-12 Female 2012-04-15 ZE184226B<<<<<",
                String.join(" ", valid.getDocumentType(), valid.getIssuingCountry(), valid.getSurname(),
                        valid.getGivenNames(), valid.getDocumentNumber(), valid.getNationality(),
                        valid.getDateOfBirth(), valid.getSex(), valid.getExpirationDate(), valid.getPersonalNumber()));
        assertTrue(valid.getValidDocumentNumber() && valid.getValidDateOfBirth() && valid.getValidExpirationDate());

        MDRMRZResult wrong = new MrzParser2().parsePassport(lines(TD3_LINE1, TD3_LINE2.replace("C36UTO", "C37UTO")));
        assertFalse(wrong.getValidDocumentNumber());
        assertTrue(wrong.getValidDateOfBirth() && wrong.getValidExpirationDate());
    }

    /** A holder born a century before the year the passport expires in: the same two digits, two centuries. */
    @Test
    public void passportBirthDateLiesInThePastAndExpiryAhead() {
        int expiryYear = java.time.Year.now().getValue() + 5;
        String year = String.format("%02d", expiryYear % 100);
        String birth = year + "0812", expiry = year + "0415";
        String line2 = "L898902C36UTO" + birth + checkDigit(birth) + "F" + expiry + checkDigit(expiry) + "ZE184226B<<<<<10";
        MDRMRZResult result = new MrzParser2().parsePassport(lines(TD3_LINE1, line2));
        assertEquals((expiryYear - 100) + "-08-12 " + expiryYear + "-04-15", result.getDateOfBirth() + " " + result.getExpirationDate());
    }

    private static int checkDigit(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) sum += (digits.charAt(i) - '0') * new int[]{7, 3, 1}[i % 3];
        return sum % 10;
    }

    /** The two MRZ lines as the OCR engine hands them over: bottom line first, boxes aligned. */
    private static ArrayList<OcrTextLine> lines(String top, String bottom) {
        return new ArrayList<>(List.of(
                new OcrTextLine(bottom, List.of(new Point(42, 960), new Point(1043, 960))),
                new OcrTextLine(top, List.of(new Point(40, 900), new Point(1040, 900)))));
    }
}
