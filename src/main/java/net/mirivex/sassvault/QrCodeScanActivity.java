package net.mirivex.sassvault;

// PLACEHOLDER - to be replaced
public class QrCodeScanActivity extends androidx.appcompat.app.AppCompatActivity {
}
