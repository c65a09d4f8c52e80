package net.mirivex.sassvault;

// PLACEHOLDER - to be replaced
public class NfcScanActivity extends androidx.appcompat.app.AppCompatActivity {
}
