package net.welsarel.carlosbeltran;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.materialdrawer.b_2;
import com.mikepenz.materialdrawer.c_2;
import com.mikepenz.materialdrawer.d.k;
import com.mikepenz.materialdrawer.d_2;

import java.util.ArrayList;

/**
 * Lists saved tokens from "MONFORM2"/"tokens", stored as "name:token," entries. Picking one copies
 * its token into "MONFORM1"/"fPass".
 */
public class TokensRegistrados extends android.support.v7.a.f {

    TextView messageView;
    ArrayList<String> tokenItems=new ArrayList<String>();
    ListView tokenList;
    ArrayAdapter<String> tokenAdapter;
    /**
     * These are static, so the values are shared across instances. selectionMade is 1 only after a
     * row has been tapped.
     */
    public static int selectedIndex = 0;
    public static int selectionMade = 0;
    public static String selectedToken="";
    protected final String logTag = "TagTokens:";
    /**
     * Holds the last created instance; closeActivity finishes that one.
     */
    private static Activity activeInstance;

    //Drawer
    private com.mikepenz.materialdrawer.a_2 drawerHeader = null;
    private c_2 drawer = null;

    private void buildDrawerHeader(boolean compact, Bundle savedInstanceState) {
        drawerHeader = new b_2()
                .a(this)
                .a(R.drawable.header)
                .a(compact)
                .a(savedInstanceState)
                .a();
    }

    public static void closeActivity() {
        //Cerramos la actividad que se encuentra en memoria.
        activeInstance.finish();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is closed.
        if (drawer != null && drawer.c()) {
            drawer.b();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tokensregistrados_main);
        // Other screens read this flag on the exit path.
        MainActivity.tokensOpen=true;

        //Cargamos nuestra activity
        activeInstance = this;
        //Obtenemos la toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        a(toolbar);

        //Drawer
        buildDrawerHeader(false, savedInstanceState);
        //Creamos nuestro Drawer
        drawer = new d_2()
                .a(this)
                .a(toolbar)
                .a(true)
                .a(drawerHeader)
                .a(
                        new k().a(R.string.drawer_item_home).b(Color.parseColor(MainActivity.accentColor)).a(FontAwesome.a_2.faw_home).a(1L),
                        new k().a(R.string.drawer_item_tokens).b(Color.parseColor(MainActivity.accentColor)).a(FontAwesome.a_2.faw_database).a(2L),
                        new k().a(R.string.drawer_item_settings).b(Color.parseColor(MainActivity.accentColor)).a(FontAwesome.a_2.faw_cog).a(3L),
                        new com.mikepenz.materialdrawer.d.f(),
                        new k().a(R.string.drawer_item_contact).b(Color.parseColor(MainActivity.accentColor)).a(FontAwesome.a_2.faw_envelope).a(4L),
                        new k().a(R.string.drawer_item_share).b(Color.parseColor(MainActivity.accentColor)).a(FontAwesome.a_2.faw_share_alt).a(5L),
                        new k().a(R.string.drawer_item_help).b(Color.parseColor(MainActivity.accentColor)).a(FontAwesome.a_2.faw_question).a(6L),
                        new com.mikepenz.materialdrawer.d.f(),
                        new k().a(R.string.drawer_item_exit).a(FontAwesome.a_2.faw_times).a(7L))

                .a(new c_2.d() {
                    // Finishes only this screen and returns true.
                    @Override
                    public boolean a(View view) {
                        //Cerramos nuestra actividad actual, el resto seguiran en memoria.
                        finish();
                        return true;
                    }
                })
                .a(new c_2.a_2() {
                    @Override
                    public boolean a(View view, int position, com.mikepenz.materialdrawer.d.a.a_2 drawerItem) {
                        if (drawerItem != null) {
                            Intent appIntent = null;
                            //Verificamos la opcion elegida
                            if (drawerItem.c() == 1) {
                                //Home
                                appIntent = new Intent(TokensRegistrados.this, MainActivity.class);
                                //Cerramos esta activity
                                TokensRegistrados.this.finish();

                            } else if (drawerItem.c() == 3) {
                                //Configuracion
                                appIntent = new Intent(TokensRegistrados.this, Configuracion.class);
                                //Cerramos esta activity
                                TokensRegistrados.this.finish();

                            } else if (drawerItem.c() == 4) {
                                //Contactanos
                                appIntent = new Intent(TokensRegistrados.this, Contactanos.class);

                            } else if (drawerItem.c() == 5) {
                                //Compartir
                                MainActivity.shareApp();

                            } else if (drawerItem.c() == 6) {
                                //Acerca De
                                appIntent = new Intent(TokensRegistrados.this, Acercade.class);
                                //Cerramos esta activity
                                TokensRegistrados.this.finish();

                            } else if (drawerItem.c() == 7) {
                                //Le Cerramos las actividades
                                if (MainActivity.acercadeOpen) {
                                    // The exit path closes each screen whose open flag is set,
                                    // then this one, and then kills the process.
                                    Acercade.closeActivity();
                                }
                                if (MainActivity.compartirOpen) {
                                    Compartir.closeActivity();
                                }
                                if (MainActivity.configuracionOpen) {
                                    Configuracion.closeActivity();
                                }
                                if (MainActivity.contactanosOpen) {
                                    Contactanos.closeActivity();
                                }
                                if (MainActivity.appActive) {
                                    MainActivity.closeActivity();
                                }
                                if (MainActivity.mapaOpen) {
                                    MapaActivity.closeActivity();
                                }
                                //Cerramos la actividad actual
                                TokensRegistrados.this.finish();
                                //Salimos de la app y cerramos nuestro proceso
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                            //Si se establecio un intent entonces iniciamos la otra actividad
                            if (appIntent != null) {
                                startActivity(appIntent);
                            }
                        }
                        return false;
                    }
                })
                .a(savedInstanceState)
                .b(true)
                .e();

        // Reset on each creation so both buttons need a fresh tap.
        selectionMade=0;
        messageView = (TextView) findViewById(R.id.txvMensaje);
        tokenList = (ListView) findViewById(R.id.list);
        Button mBotonSelecciona = (Button) findViewById(R.id.botonSelecciona);
        Button mBotonElimina = (Button) findViewById(R.id.botonElimina);
        Button mBotonRegreso = (Button) findViewById(R.id.botonRegresar);

        //Adaptadores/Objetos
        tokenAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice,tokenItems);

        //Cargamos los Tokens Guardados
        SharedPreferences sharedPreferences = getSharedPreferences("MONFORM2", Context.MODE_PRIVATE);
        // Example: "A:t1,B:t2," splits into two entries, since String.split drops trailing empty
        // strings. They show as "1.- A" and "2.- B".
        String tokensSaved=sharedPreferences.getString("tokens","null");

        //Si existen nos aseguramos con un Separador de que es posible utilizarlos
        String[] tokensGuardados;
        // An empty stored string is also treated as having no tokens.
        if(!(tokensSaved.equals("null"))&&tokensSaved.length()>0) {
            messageView.setText("");
            int itemNumber = 1;
            //Con un Separador separamos cada token
            tokensGuardados = tokensSaved.split(",");

            //Ahora con el mismo separador separamos cada elemento
            //para obtener su nombre y su Token
            int tamanioArreglo=tokensGuardados.length;
            String[] tokenItemSeparado;
            Log.i(logTag,"Logitud tokens:"+tamanioArreglo);
            for(int i=0;i<tamanioArreglo;i++){
                // Only the part before ':' is shown; an entry without ':' shows in full.
                tokenItemSeparado=tokensGuardados[i].split(":");
                tokenItems.add(itemNumber+".- " + tokenItemSeparado[0]);
                itemNumber = itemNumber + 1;
                tokenAdapter.notifyDataSetChanged();
            }
        }else{
            messageView.setText("Aun no tiene Codigos guardados.");
        }
        tokenList.setAdapter(tokenAdapter);

        //Cuando seleccionamos un elemento
        tokenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes straight into the stored list, so list order must match
                // stored order.
                selectedIndex = position;
                //Si selecciono un elemento valido
                if (selectedIndex != -1) {
                    //Cargamos las Preferencias
                    SharedPreferences sharedPreferences = getSharedPreferences("MONFORM2", Context.MODE_PRIVATE);
                    String userTokens=sharedPreferences.getString("tokens","null");
                    // "".split(",") yields an array holding one empty string.
                    String[] tokensGuardados="".split(",");
                    if(!(userTokens.equals("null"))){
                        tokensGuardados = userTokens.split(",");
                    }

                    //Obtenemos el token seleccionado
                    String tokenSeleccionado=tokensGuardados[selectedIndex];
                    //Ahora con el mismo separador separamos cada elemento
                    //para obtener su nombre y su Token
                    String[] tokenItemSeparado=tokenSeleccionado.split(":");

                    //Actualizamos el ultimo token seleccionado por el usuario
                    SharedPreferences.Editor lastEditor = getSharedPreferences("MONFORM1", Context.MODE_PRIVATE).edit();
                    // The part after ':' is the token. ServiceMonitorea reads fPass only in its
                    // onCreate, so a running service keeps the earlier token.
                    lastEditor.putString("fPass",tokenItemSeparado[1]);
                    lastEditor.commit();

                    //Actualizamos el token que se utilizara
                    selectionMade=1;
                    selectedToken=tokenItemSeparado[1];
                    Log.i(logTag,"Token seleccionado");

                }
                //Si no hay ninguna seleccion valida, mostramos este mensaje.
                if (selectedIndex == -1) {
                    Toast.makeText(getApplicationContext(), "No selecciono ningun Item.", android.widget.Toast.LENGTH_SHORT).show();
                }

            }
        });

        //Boton para usar el codigo seleccionado
        mBotonSelecciona.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //Si habia un codigo seleccionado, entonces cerramos esta pantalla.
                if (selectionMade == 1 && !(selectedToken.equals(""))){
                    //Cerramos esta actividad
                    finish();
                    //Cargamos el mapa
                    Intent appIntent = new Intent(TokensRegistrados.this, MapaActivity.class);
                    startActivity(appIntent);
                }

                //Si no existe un dispositivo seleccionado mostramos el mensaje
                if(selectionMade==0){
                    Toast.makeText(getApplicationContext(), "No seleccionó ningún Item.", android.widget.Toast.LENGTH_SHORT).show();
                }

            }
        });

        //Boton que elimina los TOKENs
        mBotonElimina.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){

                //Inicializamos el token como borrado correctamente.
                boolean correctDeletion=true;
                //Actualizamos el Array List
                SparseBooleanArray selected = tokenList.getCheckedItemPositions();

                //Si un elemento estaba seleccionado
                if (selectionMade == 1 && !(selectedToken.equals(""))){
                    // The list is cleared and rebuilt from storage, renumbering from 1. Deleting
                    // index 1 of "A:t1,B:t2,C:t3," leaves "A:t1,C:t3," shown as 1.- A and 2.- C.
                    tokenAdapter.remove(tokenItems.get(selectedIndex));
                    tokenItems.clear();

                    //Cargamos las Preferencias
                    SharedPreferences sharedPreferences = getSharedPreferences("MONFORM2", Context.MODE_PRIVATE);
                    String userTokens=sharedPreferences.getString("tokens","null");
                    String nuevaLista="";
                    //Si hay Tokens guardados en la lista
                    if(!(userTokens.equals("null"))){
                        //Con el separador, los exploramos
                        String[] tokensGuardados = userTokens.split(",");
                        int contador=1;
                        int tamanioArreglo=tokensGuardados.length;
                        for(int i=0;i<tamanioArreglo;i++){
                            //Si no es el seleccionado, entonces lo agregamos al ArrayList y
                            //al ListView
                            if(!(selectedIndex==i))
                            {
                                // Keeps the trailing-comma format that the loader expects.
                                nuevaLista=nuevaLista+tokensGuardados[i]+",";
                                String[] tokenItemSeparado=tokensGuardados[i].split(":");
                                tokenItems.add(contador+".- " + tokenItemSeparado[0]);
                                contador=contador+1;
                            }
                        }

                        //Luego de recorrer los tokens guardados, comprobamos si
                        //borramos el ultimo Token
                        if(nuevaLista.length()==0) {
                            //Borramos todas las preferencias
                            sharedPreferences.edit().clear().commit();
                            correctDeletion=false;
                        }else{
                            //Actualizamos nuestra lista preferencial
                            SharedPreferences.Editor edition=sharedPreferences.edit();
                            edition.putString("tokens", nuevaLista);
                            edition.commit();
                        }
                    }
                    // Clears the checked rows, since positions shift after a removal.
                    selected.clear();
                    tokenAdapter.notifyDataSetChanged();
                    // The deleted token is no longer the pick; the buttons wait for a new tap.
                    selectedToken="";
                }

                //Si se presiono el boton pero no hay ningun elemento elegido
                if(selectionMade==0){
                    Toast.makeText(getApplicationContext(), "No seleccionó ningún Item.", android.widget.Toast.LENGTH_SHORT).show();
                }

                //Si se borro un token, entonces indicamos que volvemos a esperar la
                //seleccion de otro.
                if(!correctDeletion || selectedToken.equals("")){
                    selectionMade=0;
                }
            }
        });

        //Al presionar el boton de regresar volvemos al ingreso
        mBotonRegreso.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                //Cerramos esta actividad
                finish();
                //Cargamos nuevamente el ingreso
                Intent intent = new Intent(TokensRegistrados.this, MainActivity.class);
                startActivity(intent);
            }
        });

    }


    //Para regresar al presionar el boton retorno de android.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed. It finishes this screen and reopens MainActivity; with the
        // drawer open, the key's release reaches onBackPressed, which closes the drawer.
        super.onKeyDown(keyCode, event);

        boolean consumir = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            consumir = true;
            if (drawer != null && drawer.c()) return consumir;
            Intent intent = new Intent(this, MainActivity.class);
            finish();
            startActivity(intent);
        }
        return consumir;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Drawer and header state are both saved into the same bundle.
        outState = drawer.a(outState);
        super.onSaveInstanceState(drawerHeader.a(outState));
    }
}
