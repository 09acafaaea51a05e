/*
 * Turns a list of Bluetooth devices into list rows, each showing the device's name, its address
 * and a button whose label depends on bond state. The caller passes devices in with setDatos and
 * an optional tap receiver with setListener. A button tap reports only the row position, so the
 * caller maps it back to its own device list. Row views are recycled through a holder kept in each
 * view's tag.
 */
package mx.pelderen.iotbluetoothradio.adaptadores;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import mx.pelderen.iotbluetoothradio.R;

public class ListaBluetoothAdaptador extends BaseAdapter{
    private List<BluetoothDevice> infoBT;
    private Context context;
    private EnlazaLista enlazaLista;

    public ListaBluetoothAdaptador(Context context) {
        this.context = context;
    }

    public void setDatos(List<BluetoothDevice> datos){
        this.infoBT = datos;
    }

    public void setListener(EnlazaLista enlace){
        enlazaLista = enlace;
    }

    //Interface para el objeto que llama al adaptador
    public interface EnlazaLista{
        void clicBotonConectar(int posicion);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows appear before setDatos is called.
        return infoBT == null ? 0 : infoBT.size();
    }

    @Override
    public Object getItem(int posicion) {
        return null;
    }

    @Override
    public long getItemId(int posicion) {
        return posicion;
    }

    @Override
    public View getView(final int posicion, View vista, ViewGroup viewGroup) {
        VistaContenedora vistaContenedora;
        // A row's layout is inflated and its child views looked up only once; recycled rows get
        // those views back from the holder in their tag.
        if(vista == null){
            vista = LayoutInflater.from(context).inflate(R.layout.adaptador_item_lista,null);
            vistaContenedora = new VistaContenedora();
            vistaContenedora.nombreBT = vista.findViewById(R.id.bt_nombre);
            vistaContenedora.direccionBT = vista.findViewById(R.id.bt_direccion);
            vistaContenedora.conectaBT = vista.findViewById(R.id.btn_pair);
            vista.setTag(vistaContenedora);
        }else {
            vistaContenedora = (VistaContenedora)vista.getTag();
        }

        // The row's position indexes straight into the list given to setDatos.
        BluetoothDevice disBT = infoBT.get(posicion);
        vistaContenedora.nombreBT.setText(disBT.getName());
        vistaContenedora.direccionBT.setText(disBT.getAddress());
        // Bonded devices show "Conectar" and all others show "Vincular".
        vistaContenedora.conectaBT.setText(disBT.getBondState() == BluetoothDevice.BOND_BONDED ? "Conectar" : "Vincular");

        // The listener is set again on every bind so that a recycled button reports its current
        // row, not the row it was first built for.
        vistaContenedora.conectaBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps do nothing while no listener is set.
                if(enlazaLista != null){
                    enlazaLista.clicBotonConectar(posicion);
                }
            }
        });

        return vista;
    }

    static class VistaContenedora{
        TextView nombreBT,direccionBT;
        Button conectaBT;
    }
}
