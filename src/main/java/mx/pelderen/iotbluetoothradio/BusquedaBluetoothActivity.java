/*
 * Lets the user pick a Bluetooth device. It lists already bonded devices and runs discovery for
 * nearby unbonded ones. A found device is bonded through a reflective createBond call, and a
 * bonded device is connected as an A2DP audio device through a reflective connect call on the A2DP
 * proxy, which opens MainActivity when that call returns true. onCreate checks the adapter, asks
 * to enable it or loads the bonded list, and registers two receivers. The button starts discovery;
 * bRBusqueda collects results into listaBTDencontrados, and bRConecta reloads the lists once a
 * bond completes.
 */
package mx.pelderen.iotbluetoothradio;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

import mx.pelderen.iotbluetoothradio.adaptadores.ListaBluetoothAdaptador;
import mx.pelderen.iotbluetoothradio.conexionbt.BluetoothA2DPRequester;

public class BusquedaBluetoothActivity extends AppCompatActivity implements BluetoothA2DPRequester.Callback {

    /**
     * Request code passed by habilitaBT to startActivityForResult and matched again in
     * onActivityResult.
     */
    private static final int PETICION_ACTIVA_BLUETOOTH = 1;
    ListView listaVinculados, listaEncontrados;
    TextView encabezadoDV, encabezadoDE;

    ProgressDialog progressDialog;

    private BluetoothAdapter bAdapter;
    /**
     * Rebuilt on each cargaDispositivosVinculados; the click position from the list adapter
     * indexes into this same list.
     */
    private ArrayList<BluetoothDevice> listaBTDvinculados;
    /**
     * Null until the first ACTION_DISCOVERY_STARTED, then replaced by a new empty list on every
     * discovery run and filled by ACTION_FOUND.
     */
    private ArrayList<BluetoothDevice> listaBTDencontrados;
    private ListaBluetoothAdaptador adaptadorVinculado;
    private ListaBluetoothAdaptador adaptadorEncontrado;
    /**
     * Device chosen for the audio connection. It is set before the proxy is requested and read in
     * onA2DPProxyReceived, because that callback receives only the proxy.
     */
    BluetoothDevice seleccionadoParaMultimedia;
    /**
     * Kept as a field so onRestart can register bRBusqueda again with the same actions.
     */
    private IntentFilter ifilter;

    private static final String TAG = "BluetoothActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_busqueda_bluetooth);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        listaVinculados = findViewById(R.id.listaBTVinculados);
        listaEncontrados = findViewById(R.id.listaBTEncontrados);

        encabezadoDV = findViewById(R.id.encabezado_DV);
        encabezadoDE = findViewById(R.id.encabezado_DE);


        // The found-devices section stays hidden until cargaDispositivosEncontrados makes it
        // visible after discovery ends or is cancelled.
        encabezadoDE.setVisibility(View.GONE);
        listaEncontrados.setVisibility(View.GONE);



        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                encuentraDispositivosBluetooth();
            }
        });

        // iniciaBusqueda runs even when iniciaBluetooth returned early for a missing adapter, so
        // both receivers are registered in every case and onStop and onDestroy can unregister
        // them.
        iniciaBluetooth();
        iniciaBusqueda();
    }

    public void iniciaBluetooth() {

        //Obtenemos el adaptador de bluetooth
        bAdapter = BluetoothAdapter.getDefaultAdapter();


        // A null adapter means the device has no Bluetooth; the dialog's only button closes the
        // activity.
        if(bAdapter == null) {
            dialogoNoBT("Bluetooth No Soportado", "Adaptador de Bluetooth no soportado por este dispositivo. " +
                    "\nPara poder utilizar esta aplicación se necesita tener el adaptador de Bluetooth");
            return;
        }

        // When Bluetooth is off, the bonded list is loaded later from onActivityResult on
        // RESULT_OK instead of here.
        if (!bAdapter.isEnabled()) {
            habilitaBT();
        } else {
            cargaDispositivosVinculados();
        }
    }

    public void iniciaBusqueda() {

        // The dialog is not cancelable, so it closes only through the Cancel button or through
        // ACTION_DISCOVERY_FINISHED in bRBusqueda, which is also where it is shown.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Buscando dispositivos Bluetooth cercanos");
        progressDialog.setCancelable(false);
        progressDialog.setIcon(R.mipmap.ic_launcher);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Discovery is stopped first, then the list is filled with whatever ACTION_FOUND
                // collected so far.
                bAdapter.cancelDiscovery();
                cargaDispositivosEncontrados();
            }
        });

        // Adapter state and discovery events go to bRBusqueda, which is released in onStop. Bond
        // changes go to bRConecta, which lives until onDestroy.
        ifilter = new IntentFilter();
        ifilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        ifilter.addAction(BluetoothDevice.ACTION_FOUND);
        ifilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        ifilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(bRBusqueda, ifilter);

        IntentFilter cfilter = new IntentFilter();
        cfilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(bRConecta, cfilter);

    }

    public void cargaDispositivosVinculados() {

        try {
            Set<BluetoothDevice> dispositivosViculados = bAdapter.getBondedDevices();

            // The check covers both a null and an empty set. With no bonded devices, the list
            // adapter is left as it was and only the empty view below is set.
            if(dispositivosViculados != null && dispositivosViculados.size() > 0) {

                listaBTDvinculados = new ArrayList<BluetoothDevice>();
                listaBTDvinculados.addAll(dispositivosViculados);

                adaptadorVinculado = new ListaBluetoothAdaptador(this);
                adaptadorVinculado.setDatos(listaBTDvinculados);
                adaptadorVinculado.setListener(new ListaBluetoothAdaptador.EnlazaLista() {
                    @Override
                    public void clicBotonConectar(int posicion) {
                        BluetoothDevice aux = listaBTDvinculados.get(posicion);
                        Toast.makeText(getApplicationContext(), "Conectando Multimedia...", Toast.LENGTH_LONG).show();
                        // Bonded devices take the A2DP connection path, while found devices take
                        // the bonding path.
                        conectaBlutoothA2DProxy(aux);

                    }
                });
                listaVinculados.setAdapter(adaptadorVinculado);

            }

            listaVinculados.setEmptyView(findViewById(android.R.id.empty));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void cargaDispositivosEncontrados() {

        try {

            // Both views are shown even when no discovery list exists yet, in which case only the
            // empty view applies.
            encabezadoDE.setVisibility(View.VISIBLE);
            listaEncontrados.setVisibility(View.VISIBLE);

            if(listaBTDencontrados != null) {

                adaptadorEncontrado = new ListaBluetoothAdaptador(this);
                adaptadorEncontrado.setDatos(listaBTDencontrados);
                adaptadorEncontrado.setListener(new ListaBluetoothAdaptador.EnlazaLista() {
                    @Override
                    public void clicBotonConectar(int posicion) {
                        BluetoothDevice aux = listaBTDencontrados.get(posicion);
                        Toast.makeText(getApplicationContext(), "Conectando...", Toast.LENGTH_LONG).show();
                        // Found devices are unbonded because the receiver filters out bonded ones,
                        // so the device is bonded first. bRConecta reacts once the bond completes.
                        conectaDispositivoBT(aux);

                    }
                });
                listaEncontrados.setAdapter(adaptadorEncontrado);

            }

            listaEncontrados.setEmptyView(findViewById(android.R.id.empty));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
    * Se realiza la búsqueda de dispositivos Bluetooth
    * */
    public void encuentraDispositivosBluetooth(){
        // Results arrive asynchronously as broadcasts handled by bRBusqueda: started, found for
        // each device, and finished.
        bAdapter.startDiscovery();
    }

    /*
    * Se realiza la conexión a un dispositivo Bluetooth usando el método createBond()
    * */
    private void conectaDispositivoBT(BluetoothDevice dispositivo) {

        try {
            // createBond is looked up by name at runtime with no parameters. A missing method or a
            // failure inside the call is only printed.
            Method method = dispositivo.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(dispositivo, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void habilitaBT(){

        Intent habilitaBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The user's answer comes back in onActivityResult under PETICION_ACTIVA_BLUETOOTH.
        startActivityForResult(habilitaBT, PETICION_ACTIVA_BLUETOOTH);
    }


    /**
     * Called from iniciaBluetooth when there is no adapter; Aceptar closes the activity.
     */
    public void dialogoNoBT(String titulo, String mensaje) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(titulo);
        alertDialog.setMessage(mensaje);
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Offers to enable Bluetooth again. Each refusal comes back through onActivityResult and shows
     * this dialog once more, until the user enables Bluetooth or chooses Salir.
     */
    public void dialogoBT(String titulo, String mensaje) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(titulo);
        alertDialog.setMessage(mensaje);
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setPositiveButton("Salir", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.setNegativeButton("Habilitar Bluetooth", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                habilitaBT();
            }
        });

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Aceptar opens MainActivity and finishes this activity, the same destination as irPrincipal
     * but without the toast.
     */
    public void dialogoconfiguracionExitosaInicial(String titulo, String mensaje) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(titulo);
        alertDialog.setMessage(mensaje);
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent i = new Intent(BusquedaBluetoothActivity.this, MainActivity.class);
                startActivity(i);
                finish();
            }
        });

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }



    private final BroadcastReceiver bRBusqueda = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String accion = intent.getAction();

            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(accion)) {

                // ERROR is the default when the extra is missing; it matches no case, so nothing
                // happens.
                final int estado = intent.getIntExtra(bAdapter.EXTRA_STATE, bAdapter.ERROR);
                switch (estado) {

                    case BluetoothAdapter.STATE_ON:
                        break;

                    // If Bluetooth is switched off while this receiver is registered, the user is
                    // asked again to enable it.
                    case BluetoothAdapter.STATE_OFF:
                        habilitaBT();
                        break;
                }

            } else if(bAdapter.ACTION_DISCOVERY_STARTED.equals(accion)) {
                    // A fresh list for each discovery run keeps results from an earlier run from
                    // carrying over.
                    listaBTDencontrados = new ArrayList<BluetoothDevice>();
                    progressDialog.show();

            } else if(bAdapter.ACTION_DISCOVERY_FINISHED.equals(accion)) {
                    progressDialog.dismiss();
                    // The Cancel button and this path both build the found list from
                    // listaBTDencontrados.
                    cargaDispositivosEncontrados();

            } else if (BluetoothDevice.ACTION_FOUND.equals(accion)) {

                    BluetoothDevice disEncontrado = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Bonded devices already appear in the bonded list, so they are skipped here.
                    if(disEncontrado.getBondState() != BluetoothDevice.BOND_BONDED) {
                        listaBTDencontrados.add(disEncontrado);
                        Toast.makeText(getApplicationContext(), "Dispositivo encontrado: " + disEncontrado.getName(),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
    };

    /**
     * Registered in iniciaBusqueda and released only in onDestroy, so a bond that completes while
     * the activity is stopped is still handled.
     */
    private final BroadcastReceiver bRConecta = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String accion = intent.getAction();

            if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(accion)) {

                final int estadoActual  = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                final int estadoPrevio = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                // Only the BONDING to BONDED transition counts. For example, BONDING to NONE, as
                // when pairing is refused, changes nothing.
                if (estadoActual == BluetoothDevice.BOND_BONDED && estadoPrevio == BluetoothDevice.BOND_BONDING) {

                    cargaDispositivosVinculados();
                    // A new discovery refreshes the found list; the newly bonded device is now
                    // left out by the bond-state check in ACTION_FOUND.
                    encuentraDispositivosBluetooth();

                }

            }

        }
    };


    @Override
    protected void onStop() {

        // Discovery is stopped because bRBusqueda, which handles its results, is unregistered
        // right after.
        if(bAdapter != null && bAdapter.isDiscovering()) {
            bAdapter.cancelDiscovery();
        }
        // bRBusqueda is released here and registered again in onRestart, while bRConecta stays
        // registered until onDestroy.
        unregisterReceiver(bRBusqueda);
        super.onStop();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart does not run on the first start, which is why onCreate registers through
        // iniciaBusqueda directly.
        registerReceiver(bRBusqueda, ifilter);
    }

    @Override
    protected void onDestroy() {

        unregisterReceiver(bRConecta);
        super.onDestroy();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case PETICION_ACTIVA_BLUETOOTH:

                // Any result other than RESULT_OK, including the user declining, leads to the
                // retry dialog.
                if(resultCode != RESULT_OK) {
                    dialogoBT("Bluetooth deshabilitado", "Bluetooth del dispositivo deshabilitado." +
                            "\nPara poder utilizar esta aplicación se necesita tener habilitado su Bluetooth");
                } else{
                    cargaDispositivosVinculados();
                }

        }
    }

    public void conectaBlutoothA2DProxy(BluetoothDevice device) {
        seleccionadoParaMultimedia = device;
        // The requester is given this activity as its Callback, and the proxy is handled in
        // onA2DPProxyReceived.
        new BluetoothA2DPRequester(this).request(this, bAdapter);
    }

    @Override
    public void onA2DPProxyReceived(BluetoothA2dp proxy) {
        // When connect cannot be found, this is null and nothing further happens.
        Method connect = getConnectMethod();
        BluetoothDevice device = seleccionadoParaMultimedia;
        // The device is null if no bonded device was selected before the proxy arrived.
        if (connect != null && device != null) {
            try {
                // Needed because connect is looked up as a declared method, not through the public
                // API.
                connect.setAccessible(true);
                // Only a connect that returns true counts as linked.
                if (Boolean.TRUE.equals(connect.invoke(proxy, device))) {
                    irPrincipal();
                }
            } catch (InvocationTargetException ex) {
                // Covers an exception thrown inside connect itself; the activity stays open.
                Log.e(TAG, "Unable to invoke connect(BluetoothDevice) method on proxy. " + ex.toString());
            } catch (IllegalAccessException ex) {
                Log.e(TAG, "Illegal Access! " + ex.toString());
            }
        }
    }

    /**
     * Returns BluetoothA2dp's declared connect(BluetoothDevice) method, or null when it is absent.
     */
    private Method getConnectMethod() {
        Method connect = null;
        try {
            connect = BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
        } catch (NoSuchMethodException ex) {
            Log.e(TAG, "Unable to find connect(BluetoothDevice) method in BluetoothA2dp proxy.");
        }
        return connect;
    }

    /**
     * Finishing removes this activity from the back stack, so going back from MainActivity does
     * not return to the search screen.
     */
    public void irPrincipal() {
        Toast.makeText(getApplicationContext(), "Su dispositivo ha sido vinculado a la radio via Bluetooth.",
                Toast.LENGTH_LONG).show();
        startActivity(new Intent(BusquedaBluetoothActivity.this, MainActivity.class));
        finish();
    }

}
