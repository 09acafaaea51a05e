/*
 * Robolectric tests for the Bluetooth search screen, which is started the way the manifest
 * launcher starts it. Before calling inicia, each test sets up the shadow adapter, which prepara
 * turns on, and the set of bonded devices. It then drives the screen with simulated broadcasts,
 * clicks, activity results and lifecycle steps, and checks the lists, dialogs, toasts and
 * activities it starts. Helpers that send a broadcast or click a view idle the main looper
 * afterwards, so queued work runs before the next assertion. The fields hold the application, the
 * default adapter, and the controller and activity of the current test.
 */
package mx.pelderen.iotbluetoothradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetoothA2dp;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BusquedaBluetoothActivityTest {

    private Application app;
    /**
     * Default adapter; tests change its enabled state and bonded set through its shadow, before or
     * after the activity starts.
     */
    private BluetoothAdapter adaptador;
    /**
     * Kept so that lifecycle tests can pause, stop, restart and destroy the same activity
     * instance.
     */
    private ActivityController<BusquedaBluetoothActivity> controlador;
    private BusquedaBluetoothActivity actividad;

    @Before
    public void prepara() {
        app = RuntimeEnvironment.getApplication();
        adaptador = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts out enabled, so only tests that turn it off expect an enable request
        // at startup.
        shadowOf(adaptador).setEnabled(true);
    }

    // Arranca la pantalla como lo hace el lanzador del manifiesto.
    @SuppressWarnings("unchecked")
    private void inicia() throws Exception {
        // The launcher intent is resolved and its class is asserted, which proves the manifest
        // names BusquedaBluetoothActivity as the launch entry before the activity is built.
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> clase = Class.forName(lanzador.getComponent().getClassName());
        assertSame(BusquedaBluetoothActivity.class, clase);
        // setup runs create, start, post-create, resume and visible, so every test begins with the
        // screen fully shown.
        controlador = Robolectric.buildActivity((Class<BusquedaBluetoothActivity>) clase, lanzador).setup();
        actividad = controlador.get();
    }

    private BluetoothDevice dispositivo(String direccion, String nombre, int enlace) {
        // Builds a shadow device with the given address, name and bond state, so tests can compare
        // bonded and unbonded devices.
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(direccion);
        shadowOf(d).setName(nombre);
        shadowOf(d).setBondState(enlace);
        return d;
    }

    private void vinculados(BluetoothDevice... dispositivos) {
        // Replaces the adapter's whole bonded set, so a later call drops the devices from earlier
        // calls, and a call with no devices empties it.
        shadowOf(adaptador).setBondedDevices(new HashSet<>(Arrays.asList(dispositivos)));
    }

    private void difunde(String accion, BluetoothDevice dispositivo) {
        Intent i = new Intent(accion);
        // A null device sends the intent with no EXTRA_DEVICE, which is how the discovery started
        // and finished actions are simulated.
        if (dispositivo != null) {
            i.putExtra(BluetoothDevice.EXTRA_DEVICE, dispositivo);
        }
        difunde(i);
    }

    private void difunde(Intent i) {
        app.sendBroadcast(i);
        // Idling the main looper delivers the broadcast to the registered receivers before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView lista(int id) {
        return actividad.findViewById(id);
    }

    // Texto de una vista de la fila en la posicion dada.
    private String fila(int lista, int posicion, int vista) {
        ListView l = lista(lista);
        // Requests a new row view with no recycled view, so the text comes from the adapter's
        // current data and not from what happens to be on screen.
        View v = l.getAdapter().getView(posicion, null, l);
        return ((TextView) v.findViewById(vista)).getText().toString();
    }

    private void pulsaFila(int lista, int posicion) {
        ListView l = lista(lista);
        // Clicks the row's btn_pair button; in these tests it reads Conectar on bonded rows and
        // Vincular on rows that were found.
        l.getAdapter().getView(posicion, null, l).findViewById(R.id.btn_pair).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialogo() {
        // Casts to the support AlertDialog; the progress dialog is a framework
        // android.app.AlertDialog, so it is read directly in its own test instead of through this
        // helper.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String titulo(Dialog d) {
        return ((TextView) d.findViewById(R.id.alertTitle)).getText().toString();
    }

    private void pulsa(AlertDialog d, int boton) {
        d.getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pideHabilitar() {
        // Takes the next recorded start-for-result, so each call needs a new enable request; the
        // action and a request code of 1 are both checked.
        ShadowActivity.IntentForResult pedido = shadowOf(actividad).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, pedido.intent.getAction());
        assertEquals(1, pedido.requestCode);
    }

    private void abrePrincipal() {
        // Checks that the screen started MainActivity and is finishing, then builds MainActivity
        // from that same intent to confirm it can start.
        Intent siguiente = shadowOf(actividad).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), siguiente.getComponent().getClassName());
        assertTrue(actividad.isFinishing());
        Robolectric.buildActivity(MainActivity.class, siguiente).setup();
    }

    @Test
    public void iniciaConVinculadosYSinSeccionEncontrados() throws Exception {
        // One bonded device and no search yet: the header and list for found devices stay hidden,
        // and so does the empty view, because the bonded list has a row.
        vinculados(dispositivo("00:11:22:33:44:55", "Radio", BluetoothDevice.BOND_BONDED));
        inicia();

        assertNotNull(actividad.getSupportActionBar());
        assertEquals(1, lista(R.id.listaBTVinculados).getCount());
        assertEquals("Radio", fila(R.id.listaBTVinculados, 0, R.id.bt_nombre));
        assertEquals("00:11:22:33:44:55", fila(R.id.listaBTVinculados, 0, R.id.bt_direccion));
        assertEquals("Conectar", fila(R.id.listaBTVinculados, 0, R.id.btn_pair));
        assertEquals(View.GONE, actividad.findViewById(R.id.encabezado_DE).getVisibility());
        assertEquals(View.GONE, lista(R.id.listaBTEncontrados).getVisibility());
        assertEquals(View.GONE, actividad.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void sinVinculadosMuestraVistaVacia() throws Exception {
        // With the bonded set left empty, the empty view is shown and the bonded list is hidden.
        inicia();

        assertEquals(View.VISIBLE, actividad.findViewById(android.R.id.empty).getVisibility());
        assertEquals(View.GONE, lista(R.id.listaBTVinculados).getVisibility());
    }

    @Test
    public void sinAdaptadorAvisaYAceptarCierra() throws Exception {
        // Marking Bluetooth as unsupported makes the screen show its unsupported dialog, and
        // accepting that dialog finishes the activity.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        inicia();

        AlertDialog d = dialogo();
        assertEquals("Bluetooth No Soportado", titulo(d));
        pulsa(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(actividad.isFinishing());
    }

    @Test
    public void apagadoPideHabilitarYAlRechazarOfreceReintentarOSalir() throws Exception {
        shadowOf(adaptador).setEnabled(false);
        inicia();
        pideHabilitar();

        // Cancelling the enable request shows the disabled dialog; its negative button tries
        // again, which produces a second enable request.
        shadowOf(actividad).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_CANCELED, null);
        AlertDialog d = dialogo();
        assertEquals("Bluetooth deshabilitado", titulo(d));
        pulsa(d, DialogInterface.BUTTON_NEGATIVE);
        pideHabilitar();

        shadowOf(actividad).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_CANCELED, null);
        // On the second refusal the positive button of the same dialog closes the screen.
        pulsa(dialogo(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(actividad.isFinishing());
    }

    @Test
    public void alHabilitarCargaVinculadosYAlApagarsePideDeNuevo() throws Exception {
        shadowOf(adaptador).setEnabled(false);
        vinculados(dispositivo("00:11:22:33:44:55", "Radio", BluetoothDevice.BOND_BONDED));
        inicia();
        pideHabilitar();
        // While Bluetooth is off, the bonded list stays empty even though a device is bonded.
        assertEquals(0, lista(R.id.listaBTVinculados).getCount());

        shadowOf(adaptador).setEnabled(true);
        // The shadow adapter is turned on before RESULT_OK is delivered, so the reload that
        // follows can read the bonded device.
        shadowOf(actividad).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_OK, null);
        assertEquals(1, lista(R.id.listaBTVinculados).getCount());

        difunde(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // A STATE_ON broadcast must not start another enable request; the STATE_OFF broadcast that
        // follows must start one.
        assertEquals(null, shadowOf(actividad).getNextStartedActivityForResult());
        difunde(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        pideHabilitar();
    }

    @Test
    public void buscaMuestraProgresoYListaSoloLosNoVinculados() throws Exception {
        BluetoothDevice radio = dispositivo("00:11:22:33:44:55", "Radio", BluetoothDevice.BOND_BONDED);
        vinculados(radio);
        inicia();

        // The fab starts discovery on the adapter; the progress dialog is checked only after
        // DISCOVERY_STARTED has been delivered.
        actividad.findViewById(R.id.fab).performClick();
        assertTrue(adaptador.isDiscovering());
        difunde(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        Dialog progreso = ShadowDialog.getLatestDialog();
        assertTrue(progreso.isShowing());
        difunde(BluetoothDevice.ACTION_FOUND, dispositivo("AA:BB:CC:DD:EE:FF", "Bocina", BluetoothDevice.BOND_NONE));
        // Finding the unbonded device shows a toast with its name; reporting the bonded radio as
        // found adds no toast, so the count stays at 1.
        assertEquals("Dispositivo encontrado: Bocina", ShadowToast.getTextOfLatestToast());
        difunde(BluetoothDevice.ACTION_FOUND, radio);
        assertEquals(1, ShadowToast.shownToastCount());
        difunde(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);

        // When discovery finishes, the progress dialog closes and the found section appears with
        // only Bocina, labelled Vincular.
        assertFalse(progreso.isShowing());
        assertEquals(View.VISIBLE, actividad.findViewById(R.id.encabezado_DE).getVisibility());
        assertEquals(1, lista(R.id.listaBTEncontrados).getCount());
        assertEquals("Bocina", fila(R.id.listaBTEncontrados, 0, R.id.bt_nombre));
        assertEquals("Vincular", fila(R.id.listaBTEncontrados, 0, R.id.btn_pair));
    }

    @Test
    public void cancelarDetieneLaBusquedaYMuestraLoEncontrado() throws Exception {
        inicia();
        actividad.findViewById(R.id.fab).performClick();
        difunde(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        difunde(BluetoothDevice.ACTION_FOUND, dispositivo("AA:BB:CC:DD:EE:FF", "Bocina", BluetoothDevice.BOND_NONE));

        Dialog progreso = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) progreso).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(adaptador.isDiscovering());
        assertFalse(progreso.isShowing());
        assertEquals(View.VISIBLE, lista(R.id.listaBTEncontrados).getVisibility());
        assertEquals(1, lista(R.id.listaBTEncontrados).getCount());
    }

    @Test
    public void vincularPideEnlaceYAlVincularseRecargaYBuscaDeNuevo() throws Exception {
        BluetoothDevice bocina = dispositivo("AA:BB:CC:DD:EE:FF", "Bocina", BluetoothDevice.BOND_NONE);
        // setCreatedBond makes createBond on this shadow device report success, and the click on
        // Vincular then leaves it bonded, as asserted right after the click.
        shadowOf(bocina).setCreatedBond(true);
        inicia();
        actividad.findViewById(R.id.fab).performClick();
        difunde(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        difunde(BluetoothDevice.ACTION_FOUND, bocina);
        // Discovery is cancelled on the adapter itself before the finished broadcast, so the later
        // isDiscovering checks start from false.
        adaptador.cancelDiscovery();
        difunde(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);

        pulsaFila(R.id.listaBTEncontrados, 0);
        assertEquals(BluetoothDevice.BOND_BONDED, bocina.getBondState());

        // Bocina is added to the bonded set before the bond broadcast, so a reload can list it.
        vinculados(bocina);
        Intent enlace = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, bocina)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        difunde(enlace);
        // A change from BOND_NONE straight to BOND_BONDED is ignored: the bonded list is not
        // reloaded and no new search starts.
        assertEquals(0, lista(R.id.listaBTVinculados).getCount());
        assertFalse(adaptador.isDiscovering());

        // putExtra overwrites the previous state in the same intent, so this broadcast reports
        // BOND_BONDING to BOND_BONDED; that change reloads the bonded list and starts discovery
        // again.
        difunde(enlace.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        assertEquals(1, lista(R.id.listaBTVinculados).getCount());
        assertTrue(adaptador.isDiscovering());

        // La nueva busqueda no encuentra el dispositivo ya vinculado: no queda ninguna fila anterior.
        difunde(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        difunde(BluetoothDevice.ACTION_FOUND, bocina);
        difunde(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertEquals(0, lista(R.id.listaBTEncontrados).getCount());
        // A finished search with no new rows shows the empty view, even though the bonded list now
        // has a row.
        assertEquals(View.VISIBLE, actividad.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void conectarUneLaRadioPorA2dpYAbrePrincipal() throws Exception {
        BluetoothDevice radio = dispositivo("00:11:22:33:44:55", "Radio", BluetoothDevice.BOND_BONDED);
        vinculados(radio);
        List<Object> conectados = new ArrayList<>();
        // BluetoothA2dp is built by reflection and its mService is replaced by a dynamic proxy of
        // IBluetoothA2dp: connect records its first argument and returns true, and every other
        // method returns null.
        BluetoothA2dp a2dp = ReflectionHelpers.callConstructor(BluetoothA2dp.class,
                ClassParameter.from(Context.class, app), ClassParameter.from(BluetoothAdapter.class, adaptador));
        ReflectionHelpers.setField(a2dp, "mService", Proxy.newProxyInstance(IBluetoothA2dp.class.getClassLoader(),
                new Class<?>[] {IBluetoothA2dp.class}, (p, metodo, args) -> {
                    if (metodo.getName().equals("connect")) {
                        conectados.add(args[0]);
                        return true;
                    }
                    return null;
                }));
        // The shadow adapter returns this instance for an A2DP profile proxy request, so the
        // screen receives the recording object.
        shadowOf(adaptador).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        inicia();

        // Clicking Conectar on the bonded row shows a connecting toast, connects only the radio
        // through A2DP, shows a confirmation toast and then opens MainActivity.
        pulsaFila(R.id.listaBTVinculados, 0);

        assertTrue(ShadowToast.showedToast("Conectando Multimedia..."));
        assertEquals(Arrays.asList(radio), conectados);
        assertEquals("Su dispositivo ha sido vinculado a la radio via Bluetooth.", ShadowToast.getTextOfLatestToast());
        abrePrincipal();
    }

    @Test
    public void dialogoDeConfiguracionAbrePrincipal() throws Exception {
        inicia();
        // Calls the public dialog method directly with a title and a message; accepting the dialog
        // must open MainActivity and finish the screen.
        actividad.dialogoconfiguracionExitosaInicial("Listo", "Radio configurada");

        AlertDialog d = dialogo();
        assertEquals("Listo", titulo(d));
        pulsa(d, DialogInterface.BUTTON_POSITIVE);
        abrePrincipal();
    }

    @Test
    public void alDetenerseCancelaLaBusquedaYSoltarReceptores() throws Exception {
        inicia();
        actividad.findViewById(R.id.fab).performClick();
        Intent encontrado = new Intent(BluetoothDevice.ACTION_FOUND);
        Intent enlace = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // After pause and stop, discovery is cancelled and the ACTION_FOUND receiver is gone,
        // while the bond-state receiver stays registered.
        controlador.pause().stop();
        assertFalse(adaptador.isDiscovering());
        assertFalse(shadowOf(app).hasReceiverForIntent(encontrado));
        assertTrue(shadowOf(app).hasReceiverForIntent(enlace));

        // Al volver a la pantalla la busqueda se escucha de nuevo y puede detenerse otra vez.
        controlador.restart().resume();
        assertTrue(shadowOf(app).hasReceiverForIntent(encontrado));
        controlador.pause().stop();
        assertFalse(shadowOf(app).hasReceiverForIntent(encontrado));

        // Destroying the activity is the step that removes the bond-state receiver.
        controlador.destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(enlace));
    }
}
